package com.caltavel.versioning;

/**
 * The version interface represents a checked in document. A collection of version objects, all part of the same
 * versioning system, are represented by a version group.
 *
 */
public interface Version extends Draft
    {
    /**
     * VersionGroup.getVersions lists these oldest to newest.
     */
    public abstract int getVersionNumber();

    /**
     * Distinct from getModified, which Version inherits from Draft.
     */
    public abstract long getVersioned();
    }

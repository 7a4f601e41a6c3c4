package com.caltavel.versioning;

import java.util.List;

/**
 * A version group represents all drafts and versions of a document.
 *
 */
public interface VersionGroup
    {
    /**
     * Each draft and version in the group also has its own Draft.getID.
     */
    public String getID();

    /**
     * This method returns a list that contains all version that are part of this version group. The order
     * of the versions is from oldest to newest.
     *
     * @return List of versions.
     */
    public List getVersions();

    /**
     * This method returns a full list of all drafts, including the Ownership and local drafts, that relate to this
     * controlled object.
     *
     * @return List of drafts.
     */
    public List getDrafts();

    /**
     * Returns a version by version number.
     */
    public Version getVersion( final int version );

    /**
     * Returns a draft that contains specific user information from the draft pool, if one exists. If none
     * exists, it returns null.
     */
    public Draft getDraft( final String possessor );

    /**
     * Returns the draft that is available in the local draft location. This also returns a possessed
     * draft.
     */
    public Draft getLocalDraft();

    /**
     * Returns the draft that is maintained by the Owner in the draft pool. This can be a copy of the controlled
     * object (if it is in a checked in state) or it could be a clone of that object if it is checked out
     * to another user.
     *
     * @return Draft
     */
    public Draft getOwnersDraft();

    /**
     * This method returns the current version of the document, which is the last version ever filed.
     *
     * @return Version object
     */
    public Version getCurrentVersion();
    }

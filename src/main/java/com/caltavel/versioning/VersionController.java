package com.caltavel.versioning;

import java.util.MissingResourceException;

/**
 * Handles the roll back and roll forward of versions of a document. If the
 * implementer has a cursor, such a cursor should be implemented internally.
 * In a client, the cursor can be a position in a stack, while in a server the
 * cursor is typically an integer. The value of the cursor variable always
 * equals a version state on the persisted stack.
 * <p/>
 * The roll forward and roll back methods of the VersionController are called
 * before a modifier object performs a restore in the
 * <code>VersionGroup.getVersion</code> to prepare the system for that version.
 *
 */
public interface VersionController
    {
    public abstract void version();

    public abstract void commit( final int type );

    /**
     * MissingResourceException is unchecked, so callers are not forced to handle an unavailable
     * version number.
     */
    public abstract void rollback( final int versionNumber ) throws MissingResourceException;

    /**
     * Like rollback, called before VersionGroup.getVersion restores that version.
     */
    public abstract void rollforward( final int versionNumber ) throws MissingResourceException;
    }

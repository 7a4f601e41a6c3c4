package com.caltavel.versioning;

/**
 * Representation of the draft of a document. This interface is meant to be subclassed to carry the
 * particular system-specific metadata, etc. that is needed. All draft objects need to translate
 * location strings to full local file names. Both local and remote locations are translated to files
 * in a local cache, so that instances of the controlled documents can be operated on in the
 * local file system. 
 *
 */
public interface Draft
    {

    /**
     * Type of draft
     * @return The draft type
     */
    public int getType();

    /**
     * ID of a draft. This ID is both unique and constant for a specific user.
     * @return The ID
     */
    public String getID();

    /**
     * Name of the draft
     * @return The name
     */
    public String getName();

    /**
     * Get the date this draft was last modified in milliseconds.
     * Today's date is System.currentTimeMillis()
     */
    public long getModified();

    /**
     * Translates an internal string location into an absolute file path.
     */
     public String getLocation();

    /**
     * Get the possessor of this draft. For private drafts, this returns the same identification
     * every time. In the case of shared drafts, it returns the user who has checked out this draft.
     * This user will have the right to edit, delete, et al the draft.
     * @return Possessor
     */
     public Possessor getPossessor();
     }

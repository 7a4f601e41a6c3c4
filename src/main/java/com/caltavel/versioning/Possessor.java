package com.caltavel.versioning;

/**
 * Abstracts a data object that represents the owner or possessor of a draft.
 *
 */
public interface Possessor
    {
    /**
     * For private drafts, Draft.getPossessor returns the same identification every time.
     */
    public String getID();
    public String getName();
    }

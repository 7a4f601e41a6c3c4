package com.objectdb;

import javax.jdo.PersistenceManager;

/**
 * Stand-in for ObjectDB's com.objectdb.Utilities (ObjectDB is not served): opens a
 * PersistenceManager of the embedded store on one database file.
 */
public class Utilities
{
    /** Opens the file at path, creating it and its folder when missing. */
    public static PersistenceManager getPersistenceManager(String path)
    {
        return new StoreManager(StoreFile.open(path));
    }
}

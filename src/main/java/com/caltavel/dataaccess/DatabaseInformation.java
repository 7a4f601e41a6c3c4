package com.caltavel.dataaccess;

/**
 * Stored once in each data store: the version of its layout. A new store is at version 0, which
 * asks for the migration at start (Terminal.checkForDataStoreUpdates).
 */
public class DatabaseInformation
{
    private int version;

    public int getVersion()
    {
        return version;
    }

    public void setVersion(int version)
    {
        this.version = version;
    }
}

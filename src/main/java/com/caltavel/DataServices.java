/*
 * Owns the single DataAccess built from a database path and exposes its persistence manager,
 * current transaction and event firing. Nothing else works until one of the start methods has
 * created the DataAccess, which isRunning() reports. The data-store version lives in a
 * DatabaseInformation record that is fetched lazily, created and persisted under the shared
 * transaction lock if absent, and then cached.
 */
package com.caltavel;

import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.DataAccessTool;
import com.caltavel.dataaccess.DatabaseInformation;
import com.caltavel.dataaccess.DefaultDataAccess;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.util.Env;

import javax.jdo.PersistenceManager;
import javax.jdo.Transaction;

import org.apache.log4j.Logger;

public class DataServices
{
    private static transient Logger LOG = Logger.getLogger(DataServices.class);

    private DataAccess da;
    private String dbPath;
    private DatabaseInformation databaseInfo;

    public DataServices()
    {
        // With no path given, start() falls back to the com.caltavel.data.database setting.
        this(null);
    }

    public DataServices(String dbPath)
    {
        this.dbPath = dbPath;
    }

    /**
     * Replaces any path given to the constructor; each call builds a new DataAccess.
     */
    public void start(String dbPath)
    {
        this.dbPath = dbPath;
        da = new DefaultDataAccess(dbPath);
    }

    public void start()
    {
        // Falls back to the setting only when no path was supplied, and keeps the resolved path so
        // getPath() returns it.
        if (dbPath == null)
        {
            dbPath = Env.get("com.caltavel.data.database");
        }
        da = new DefaultDataAccess(dbPath);
    }

    public boolean isRunning()
    {
        return da != null;
    }

    public DataAccess getDataAccess()
    {
        return da;
    }

    /**
     * Requires a started service, since it reads the DataAccess created by start().
     */
    public PersistenceManager getPersistenceManager()
    {
        return da.getPersistenceManager();
    }

    public Transaction getTransaction()
    {
        return getPersistenceManager().currentTransaction();
    }

    public String getPath()
    {
        return dbPath;
    }

    /**
     * Any failure is logged and reported as version 0, so an unreadable store also yields 0.
     */
    public int getDataStoreVersion()
    {
        try
        {
            return getDatabaseInfo().getVersion();
        }
        catch (Exception e)
        {
            LOG.error("", e);
        }
        return 0;
    }

    /**
     * Failures are only logged; the caller gets no signal.
     */
    public void setDataStoreVersion(int version)
    {
        try
        {
            getDatabaseInfo().setVersion(version);
        }
        catch (Exception e)
        {
            LOG.error("", e);
        }
    }

    private DatabaseInformation getDatabaseInfo()
    {
        if (databaseInfo == null)
        {
            // Takes result 0 of a query with an empty filter, that is, the first
            // DatabaseInformation record found.
            databaseInfo = (DatabaseInformation) da.select().getResult(
                    da.select().query(DatabaseInformation.class, ""), 0);
            if (databaseInfo == null)
            {
                databaseInfo = new DatabaseInformation();
                try
                {
	    			// Holding DataAccessTool.transactionLock keeps this begin and commit from
	    			// overlapping other code that takes the same lock.
	    			synchronized (DataAccessTool.transactionLock)
	    			{
		                da.getTransaction().begin();
		                da.getPersistenceManager().makePersistent(databaseInfo);
		                da.getTransaction().commit();
	    			}
                }
                catch (Exception e)
                {
                    // Resetting to null lets the next call try again; meanwhile getVersion on null
                    // throws, which getDataStoreVersion turns into 0.
                    databaseInfo = null;
                    da.getTransaction().rollback();
                }
            }
        }

        return databaseInfo;
    }

    public void createDatabase()
    {
    }
    
    public void fireDataAccessEvent(DataAccessEvent e)
    {
        da.fireDataAccessEvent(e);
    }

    /**
     * Builds an event carrying this service's DataAccess, the given source and type, and null or
     * false for the remaining arguments.
     */
    public void fireDataAccessEvent(int type, Object source)
    {
        DataAccessEvent e = new DataAccessEvent(da, null, source, type, null, null, false);
        fireDataAccessEvent(e);
    }
}

package com.caltavel.dataaccess;

import com.caltavel.dataaccess.error.DataAccessError;
import com.caltavel.dataaccess.error.DataAccessErrorListener;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.dataaccess.event.DataAccessEventListener;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jdo.PersistenceManager;
import javax.jdo.Transaction;

import org.apache.log4j.Logger;

/**
 * A DataAccess on the object database file at a path, opened (and created when missing) by the
 * constructor. It is never closed: every commit is durable on its own, and other instances on the
 * same file see it. Listeners may be added or removed while an event is being dispatched.
 */
public class DefaultDataAccess implements DataAccess
{
    private static transient Logger LOG = Logger.getLogger(DefaultDataAccess.class);

    private PersistenceManager pm;
    private List listeners = new CopyOnWriteArrayList();
    private List errorListeners = new CopyOnWriteArrayList();
    private volatile boolean convertToMsg = true;
    private volatile boolean silent;

    private SelectTool selectTool = new SelectTool(this);
    private AddTool addTool = new AddTool(this);
    private ChangeTool changeTool = new ChangeTool(this);
    private RemoveTool removeTool = new RemoveTool(this);
    private InsertTool insertTool = new InsertTool(this);
    private DeleteTool deleteTool = new DeleteTool(this);
    private RestoreTool restoreTool = new RestoreTool(this);

    public DefaultDataAccess(String dbPath)
    {
        pm = com.objectdb.Utilities.getPersistenceManager(dbPath);
    }

    public SelectTool select()
    {
        return selectTool;
    }

    public AddTool add()
    {
        return addTool;
    }

    public ChangeTool change()
    {
        return changeTool;
    }

    public RemoveTool remove()
    {
        return removeTool;
    }

    public InsertTool insert()
    {
        return insertTool;
    }

    public DeleteTool delete()
    {
        return deleteTool;
    }

    public RestoreTool restore()
    {
        return restoreTool;
    }

    public Transaction getTransaction()
    {
        return pm.currentTransaction();
    }

    public PersistenceManager getPersistenceManager()
    {
        return pm;
    }

    /**
     * Each listener registered when the event is fired runs in turn; an exception from one goes to
     * the error listeners and the others still run.
     */
    public void fireDataAccessEvent(DataAccessEvent e)
    {
        for (Iterator i = listeners.iterator(); i.hasNext();)
        {
            DataAccessEventListener listener = (DataAccessEventListener) i.next();
            try
            {
                listener.dataAccessCallback(e);
            }
            catch (RuntimeException x)
            {
                fireDataAccessError(new DataAccessError("A listener failed on event " + e, x));
            }
        }
    }

    public void addDataAccessListener(DataAccessEventListener listener)
    {
        listeners.add(listener);
    }

    public void removeDataAccessListener(DataAccessEventListener listener)
    {
        listeners.remove(listener);
    }

    public void addDataAccessErrorListener(DataAccessErrorListener listener)
    {
        errorListeners.add(listener);
    }

    void fireDataAccessError(DataAccessError e)
    {
        LOG.error(e.getMessage(), e.getCause());
        for (int i = 0; i < errorListeners.size(); i++)
        {
            ((DataAccessErrorListener) errorListeners.get(i)).dataAccessErrorCallback(e);
        }
    }

    public void convertToMsg(boolean convert)
    {
        convertToMsg = convert;
    }

    boolean isConvertToMsg()
    {
        return convertToMsg;
    }

    public void silentMode(boolean silent)
    {
        this.silent = silent;
    }

    /**
     * Whether silent mode was on; it is off afterwards, so it covers one operation.
     */
    boolean takeSilentMode()
    {
        boolean was = silent;
        silent = false;
        return was;
    }
}

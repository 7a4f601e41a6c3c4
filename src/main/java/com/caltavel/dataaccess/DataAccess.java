package com.caltavel.dataaccess;

import com.caltavel.dataaccess.error.DataAccessErrorListener;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.dataaccess.event.DataAccessEventListener;

import javax.jdo.PersistenceManager;
import javax.jdo.Transaction;

/**
 * The data store of one database file and its tools. Each tool method runs in its own transaction
 * under DataAccessTool.transactionLock and, after the commit, fires its DataAccessEvent to the
 * listeners on the calling thread (the codes are in DataAccessConstants).
 */
public interface DataAccess
{
    public SelectTool select();

    public AddTool add();

    public ChangeTool change();

    public RemoveTool remove();

    public InsertTool insert();

    public DeleteTool delete();

    public RestoreTool restore();

    /**
     * The one transaction of the persistence manager, shared by all threads.
     */
    public Transaction getTransaction();

    public PersistenceManager getPersistenceManager();

    public void fireDataAccessEvent(DataAccessEvent e);

    public void addDataAccessListener(DataAccessEventListener listener);

    public void removeDataAccessListener(DataAccessEventListener listener);

    public void addDataAccessErrorListener(DataAccessErrorListener listener);

    /**
     * While false, the events the tools fire say they are not to become messages.
     */
    public void convertToMsg(boolean convert);

    /**
     * True makes the next tool operation fire no event.
     */
    public void silentMode(boolean silent);
}

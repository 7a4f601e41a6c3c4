package com.caltavel.dataaccess;

import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Project;
import com.caltavel.concept.Trash;
import com.caltavel.dataaccess.error.DataAccessError;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.security.acl.AclUser;
import com.caltavel.user.User;

import java.util.Iterator;
import java.util.function.BooleanSupplier;

import javax.jdo.PersistenceManager;
import javax.jdo.Transaction;

/**
 * The base of the tools. Each change runs in its own transaction under transactionLock; a failure
 * is rolled back, reported to the error listeners and thrown on. The event goes to the listeners
 * after the commit, outside the lock, on the calling thread.
 */
public abstract class DataAccessTool implements DataAccessConstants
{
    /**
     * Guards the one transaction: every begin..commit on any DataAccess takes it (it is re-entrant).
     */
    public static final Object transactionLock = new Object();

    protected DefaultDataAccess da;

    protected DataAccessTool(DefaultDataAccess da)
    {
        this.da = da;
    }

    protected PersistenceManager pm()
    {
        return da.getPersistenceManager();
    }

    /**
     * Commits the change and fires the event, unless silent mode was on.
     */
    protected void apply(User requester, Object source, int type, Object value, Object data, Runnable change)
    {
        if (commit(() -> { change.run(); return true; }))
        {
            fire(requester, source, type, value, data);
        }
    }

    /**
     * Runs the change in a transaction; true when an event is due: the change said it changed
     * something and silent mode was off.
     */
    protected boolean commit(BooleanSupplier change)
    {
        boolean silent = da.takeSilentMode();
        boolean changed;
        synchronized (transactionLock)
        {
            Transaction tx = da.getTransaction();
            try
            {
                tx.begin();
                changed = change.getAsBoolean();
                tx.commit();
            }
            catch (RuntimeException e)
            {
                if (tx.isActive()) tx.rollback();
                da.fireDataAccessError(new DataAccessError(getClass().getSimpleName() + " failed", e));
                throw e;
            }
        }
        return changed && !silent;
    }

    protected void fire(User requester, Object source, int type, Object value, Object data)
    {
        da.fireDataAccessEvent(new DataAccessEvent(da, requester, source, type, value, data, da.isConvertToMsg()));
    }

    /**
     * An event that is not to become a message: the local user's own alarms and alerts.
     */
    protected void fireLocal(User requester, Object source, int type, Object value)
    {
        da.fireDataAccessEvent(new DataAccessEvent(da, requester, source, type, value, null, false));
    }

    protected static String id(User user)
    {
        return user == null ? null : user.getID();
    }

    /**
     * Takes the concept out of the location's lists and the location out of the concept's. A
     * concept left with no location goes to the trash used by that location when trash is set; a new
     * trash has the location's owner.
     */
    protected boolean unlink(Concept location, Concept concept, boolean trash)
    {
        boolean removed = concept.getLocations().remove(location);
        if (location instanceof Project)
        {
            removed |= ((Project) location).getChildren().remove(concept);
            removed |= ((Project) location).getDocuments().remove(concept);
        }
        removed |= location.getTasks().remove(concept) | location.getRemarks().remove(concept);
        if (trash && removed && concept.getLocations().size() == 0 && !concept.inTrash())
        {
            Trash can = da.select().trash(location.getID());
            if (can == null)
            {
                can = ConceptFactory.createTrash(location.getAcl() == null ? null : ((AclUser) location.getAcl().getOwner()).getUser(), location.getID());
                pm().makePersistent(can);
            }
            can.getItems().add(concept);
            concept.setInTrash(true);
        }
        return removed;
    }

    /**
     * Takes the concept out of every trash.
     */
    protected void untrash(Concept concept)
    {
        for (Iterator i = pm().getExtent(Trash.class, true).iterator(); i.hasNext();)
        {
            ((Trash) i.next()).getItems().remove(concept);
        }
        concept.setInTrash(false);
    }
}

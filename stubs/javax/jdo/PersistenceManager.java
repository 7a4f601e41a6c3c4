package javax.jdo;

/**
 * Stand-in for JDO 1.0's javax.jdo.PersistenceManager (no JDO 1.0 jar is served): the members the
 * program calls, with JDO 1.0's signatures. The embedded store in com.objectdb implements it.
 */
public interface PersistenceManager
{
    boolean isClosed();

    void close();

    /** The manager's one transaction; every call returns the same object. */
    Transaction currentTransaction();

    /** Stores the object and every application object it reaches, at the next commit. */
    void makePersistent(Object pc);

    void deletePersistent(Object pc);

    Object getObjectId(Object pc);

    Object getObjectById(Object oid, boolean validate);

    Extent getExtent(Class persistenceCapableClass, boolean subclasses);

    Query newQuery(Class cls);

    Query newQuery(Class cls, String filter);

    Query newQuery(Extent cln, String filter);
}

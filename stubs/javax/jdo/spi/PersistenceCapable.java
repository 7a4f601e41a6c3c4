package javax.jdo.spi;

import javax.jdo.PersistenceManager;

/**
 * Stand-in for JDO 1.0's javax.jdo.spi.PersistenceCapable (no JDO 1.0 jar is served; later
 * versions changed the interface, jdoNewObjectIdInstance(Object) for one). It declares the JDO 1.0
 * method set that the hand-enhanced classes implement, with JDO 1.0's signatures. The embedded
 * store in com.objectdb reads and writes their fields by reflection and attaches no StateManager,
 * so with flags 0 their accessors use the fields directly.
 */
public interface PersistenceCapable
{
    /** jdoFlags of a hollow instance: the fields must be loaded through the StateManager. */
    byte LOAD_REQUIRED = 1;

    PersistenceManager jdoGetPersistenceManager();

    void jdoReplaceStateManager(StateManager sm) throws SecurityException;

    void jdoProvideField(int fieldNumber);

    void jdoProvideFields(int[] fieldNumbers);

    void jdoReplaceField(int fieldNumber);

    void jdoReplaceFields(int[] fieldNumbers);

    void jdoReplaceFlags();

    void jdoCopyFields(Object other, int[] fieldNumbers);

    void jdoMakeDirty(String fieldName);

    Object jdoGetObjectId();

    Object jdoGetTransactionalObjectId();

    boolean jdoIsDirty();

    boolean jdoIsTransactional();

    boolean jdoIsPersistent();

    boolean jdoIsNew();

    boolean jdoIsDeleted();

    PersistenceCapable jdoNewInstance(StateManager sm);

    PersistenceCapable jdoNewInstance(StateManager sm, Object oid);

    Object jdoNewObjectIdInstance();

    Object jdoNewObjectIdInstance(String str);

    void jdoCopyKeyFieldsToObjectId(Object oid);

    void jdoCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fm, Object oid);

    void jdoCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fm, Object oid);

    /** Supplies key field values to an application identity; the enhanced classes use none. */
    interface ObjectIdFieldSupplier
    {
    }

    /** Takes key field values from an application identity; the enhanced classes use none. */
    interface ObjectIdFieldConsumer
    {
    }
}

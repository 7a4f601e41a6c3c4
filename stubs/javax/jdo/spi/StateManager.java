/*
 * Declares the JDO state-manager callbacks for int, long, String and Object fields only; the JDO
 * 1.0 interface also declares get, set, provided and replacing methods for boolean, char, byte,
 * short, float and double fields.
 */
package javax.jdo.spi;

import javax.jdo.PersistenceManager;

/**
 * Stand-in for JDO 1.0's javax.jdo.spi.StateManager (no JDO 1.0 jar is served): the methods the
 * hand-enhanced classes call, with JDO 1.0's signatures. Nothing implements it: the embedded store
 * in com.objectdb keeps persistent state by reflection and leaves jdoStateManager null.
 */
public interface StateManager
{
    byte replacingFlags(PersistenceCapable pc);

    StateManager replacingStateManager(PersistenceCapable pc, StateManager sm);

    boolean isDirty(PersistenceCapable pc);

    boolean isTransactional(PersistenceCapable pc);

    boolean isPersistent(PersistenceCapable pc);

    boolean isNew(PersistenceCapable pc);

    boolean isDeleted(PersistenceCapable pc);

    PersistenceManager getPersistenceManager(PersistenceCapable pc);

    void makeDirty(PersistenceCapable pc, String fieldName);

    Object getObjectId(PersistenceCapable pc);

    Object getTransactionalObjectId(PersistenceCapable pc);

    boolean isLoaded(PersistenceCapable pc, int field);

    void preSerialize(PersistenceCapable pc);

    int getIntField(PersistenceCapable pc, int field, int currentValue);

    long getLongField(PersistenceCapable pc, int field, long currentValue);

    String getStringField(PersistenceCapable pc, int field, String currentValue);

    Object getObjectField(PersistenceCapable pc, int field, Object currentValue);

    void setIntField(PersistenceCapable pc, int field, int currentValue, int newValue);

    void setLongField(PersistenceCapable pc, int field, long currentValue, long newValue);

    void setStringField(PersistenceCapable pc, int field, String currentValue, String newValue);

    void setObjectField(PersistenceCapable pc, int field, Object currentValue, Object newValue);

    void providedIntField(PersistenceCapable pc, int field, int currentValue);

    void providedLongField(PersistenceCapable pc, int field, long currentValue);

    void providedStringField(PersistenceCapable pc, int field, String currentValue);

    void providedObjectField(PersistenceCapable pc, int field, Object currentValue);

    int replacingIntField(PersistenceCapable pc, int field);

    long replacingLongField(PersistenceCapable pc, int field);

    String replacingStringField(PersistenceCapable pc, int field);

    Object replacingObjectField(PersistenceCapable pc, int field);
}

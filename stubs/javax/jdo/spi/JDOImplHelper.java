package javax.jdo.spi;

/**
 * Stand-in for JDO 1.0's javax.jdo.spi.JDOImplHelper (no JDO 1.0 jar is served): the registration
 * that the hand-enhanced classes make in their static initialisers, with JDO 1.0's signature.
 */
public class JDOImplHelper
{
    /**
     * Accepts the metadata of an enhanced class (pc is null for an abstract class). The embedded
     * store in com.objectdb finds the persistent fields by reflection, so there is nothing to keep.
     */
    public static void registerClass(Class pcClass, String[] fieldNames, Class[] fieldTypes,
            byte[] fieldFlags, Class persistenceCapableSuperclass, PersistenceCapable pc)
    {
    }
}

package javax.jdo;

/**
 * Stand-in for JDO 1.0's javax.jdo.Transaction (no JDO 1.0 jar is served): the members the
 * program calls, with JDO 1.0's signatures.
 */
public interface Transaction
{
    void begin();

    void commit();

    void rollback();

    boolean isActive();
}

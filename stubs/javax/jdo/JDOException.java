package javax.jdo;

/**
 * Stand-in for JDO 1.0's javax.jdo.JDOException (no JDO 1.0 jar is served): the root of the JDO
 * exceptions, unchecked.
 */
public class JDOException extends RuntimeException
{
    public JDOException(String msg)
    {
        super(msg);
    }

    public JDOException(String msg, Throwable nested)
    {
        super(msg, nested);
    }
}

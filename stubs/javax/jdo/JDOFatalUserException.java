package javax.jdo;

/**
 * Stand-in for JDO 1.0's javax.jdo.JDOFatalUserException (no JDO 1.0 jar is served): a user error
 * that retrying cannot mend, such as using a closed PersistenceManager.
 */
public class JDOFatalUserException extends JDOException
{
    public JDOFatalUserException()
    {
        super(null);
    }

    public JDOFatalUserException(String msg)
    {
        super(msg);
    }
}

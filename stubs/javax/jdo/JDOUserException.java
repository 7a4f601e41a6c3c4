package javax.jdo;

/**
 * Stand-in for JDO 1.0's javax.jdo.JDOUserException (no JDO 1.0 jar is served): a call that the
 * API's rules forbid, such as a second begin() or a query filter that does not parse.
 */
public class JDOUserException extends JDOException
{
    public JDOUserException(String msg)
    {
        super(msg);
    }
}

package javax.jdo;

/**
 * Stand-in for JDO 1.0's javax.jdo.Query (no JDO 1.0 jar is served): the members the program
 * calls, with JDO 1.0's signatures. execute returns a Collection of the matching candidates.
 */
public interface Query
{
    /** Parameter declarations such as "String msgIdParam", separated by commas. */
    void declareParameters(String parameters);

    Object execute();

    Object execute(Object p1);
}

package javax.jdo;

import java.util.Iterator;

/**
 * Stand-in for JDO 1.0's javax.jdo.Extent (no JDO 1.0 jar is served): the stored instances of a
 * class, with JDO 1.0's signatures for the members used.
 */
public interface Extent
{
    Iterator iterator();

    Class getCandidateClass();

    boolean hasSubclasses();
}

package javax.jdo;

import com.objectdb.StoreManager;

/**
 * Stand-in for JDO 1.0's javax.jdo.JDOHelper (no JDO 1.0 jar is served): the members the program
 * calls, with JDO 1.0's signatures. The answers come from the embedded store in com.objectdb,
 * which keeps the persistent state of any object, enhanced or not.
 */
public class JDOHelper
{
    /** Marks the object to be written at the next commit, for in-place edits such as an array's. */
    public static void makeDirty(Object pc, String fieldName)
    {
        StoreManager pm = StoreManager.managerOf(pc);
        if (pm != null)
        {
            pm.makeDirty(pc);
        }
    }

    /** True for an object that an open manager held and that was deleted from its store. */
    public static boolean isDeleted(Object pc)
    {
        StoreManager pm = StoreManager.managerOf(pc);
        return pm != null && pm.isDeleted(pc);
    }

    /** True for an object that an open manager stores (or deletes in its active transaction). */
    public static boolean isPersistent(Object pc)
    {
        StoreManager pm = StoreManager.managerOf(pc);
        return pm != null && pm.isPersistent(pc);
    }
}

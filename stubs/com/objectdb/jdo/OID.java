package com.objectdb.jdo;

import java.io.Serializable;

/**
 * Stand-in for ObjectDB's datastore identity class com.objectdb.jdo.OID (ObjectDB is not served):
 * the object id of the embedded store in com.objectdb, a number that is never reused in a file.
 * toString gives the number and valueOf reads it back.
 */
public final class OID implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final long number;

    public OID(long number)
    {
        this.number = number;
    }

    public static OID valueOf(String s)
    {
        return new OID(Long.parseLong(s.trim()));
    }

    public long getNumber()
    {
        return number;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof OID && ((OID)o).number == number;
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode(number);
    }

    @Override
    public String toString()
    {
        return Long.toString(number);
    }
}

package com.caltavel.user;

import java.io.Serializable;

/**
 * A person's name. toString gives the formatted name, "First Last".
 */
public class Name implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String first;
    private String last;

    private Name(String first, String last)
    {
        this.first = first == null ? "" : first.trim();
        this.last = last == null ? "" : last.trim();
    }

    /**
     * The first word is the first name and the rest the last name: "Ann Marie Doe" gives "Ann" and
     * "Marie Doe".
     */
    public static Name createPersonName(String fullName)
    {
        String name = fullName == null ? "" : fullName.trim();
        int space = name.indexOf(' ');
        return space < 0 ? new Name(name, "") : new Name(name.substring(0, space), name.substring(space + 1));
    }

    public static Name createPersonName(String first, String last)
    {
        return new Name(first, last);
    }

    public String toString()
    {
        return (first + " " + last).trim();
    }
}

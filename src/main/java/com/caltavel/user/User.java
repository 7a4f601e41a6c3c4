/*
 * A user identified by a generated id, which alone decides equals and hashCode; public id, type
 * and name are carried alongside.
 */
package com.caltavel.user;

import com.caltavel.IdentifiableItem;
import com.caltavel.util.GUIDFactory;
import com.caltavel.util.HashCodeUtility;

import java.io.Serializable;

/**
 * A user: an internal id, a public id (the e-mail address that messages are addressed to), a type
 * ("PERSON", "NON_CALTAVEL_PERSON") and a name. Users are equal when their ids are.
 */
public class User implements IdentifiableItem, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * A new GUID per instance, so two separately built users are unequal until setID makes their
     * ids match.
     */
    private String id = GUIDFactory.createGUID();
    private String publicID;
    private String type;
    private Name name;

    protected User(String type, Name name, String publicID)
    {
        this.type = type;
        this.name = name;
        this.publicID = publicID;
    }

    public String getID()
    {
        return id;
    }

    /**
     * Changing the id changes equals and hashCode, so a user must not be re-identified while
     * inside a hash set or map.
     */
    public void setID(String id)
    {
        this.id = id;
    }

    public String getPublicID()
    {
        return publicID;
    }

    public void setPublicID(String publicID)
    {
        this.publicID = publicID;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getFormattedName()
    {
        // Empty string rather than null when no name is set.
        return name == null ? "" : name.toString();
    }

    public void setName(Name name)
    {
        this.name = name;
    }

    public boolean equals(Object o)
    {
        // With a null id a user equals nothing, itself included.
        return o instanceof User && id != null && id.equals(((User) o).getID());
    }

    public int hashCode()
    {
        return HashCodeUtility.hashCode(0, id);
    }

    public String toString()
    {
        return getClass().getSimpleName() + "[id=" + id + ", publicID=" + publicID + ", name=" + getFormattedName() + ", type=" + type + "]";
    }
}

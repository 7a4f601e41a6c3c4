/*
 * Pairs one principal with its permissions as a single Acl line; having no setters, it is raised
 * by Acl swapping in a new entry.
 */
package com.caltavel.security.acl;

import com.caltavel.security.Principal;

import java.io.Serializable;

/**
 * One principal of an access list with its permissions.
 */
public class AclEntry implements Serializable
{
    private static final long serialVersionUID = 1L;

    private Principal principal;
    private Permissions permissions;

    public AclEntry(Principal principal, Permissions permissions)
    {
        this.principal = principal;
        this.permissions = permissions;
    }

    public Principal getPrincipal()
    {
        return principal;
    }

    public Permissions getPermissions()
    {
        return permissions;
    }

    public String toString()
    {
        // Shows the level through Permissions.toString, such as "leader"; a null principal throws
        // here.
        return "AclEntry[principal=" + principal.getName() + ", id=" + principal.getID() + ", permissions=" + permissions + "]";
    }
}

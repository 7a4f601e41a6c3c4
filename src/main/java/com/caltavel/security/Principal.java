package com.caltavel.security;

/**
 * An entry holder of an access list: a user (AclUser) or a concept such as a project (AclConcept).
 */
public interface Principal
{
    public String getID();

    public String getName();
}

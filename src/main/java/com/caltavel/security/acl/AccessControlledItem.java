package com.caltavel.security.acl;

/**
 * An item governed by an access list. The list may be null.
 */
public interface AccessControlledItem
{
    public Acl getAcl();
}

/*
 * Builds an AclEntry for a user principal with the given permissions.
 */
package com.caltavel.security.acl;

public class AclEntryFactory
{
    public static AclEntry createAclEntry(AclUser user, Permissions permissions)
    {
        return new AclEntry(user, permissions);
    }
}

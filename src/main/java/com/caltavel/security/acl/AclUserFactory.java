/*
 * Wraps a User as an AclUser principal for access lists.
 */
package com.caltavel.security.acl;

import com.caltavel.user.User;

public class AclUserFactory
{
    public static AclUser createAclUser(User user)
    {
        return new AclUser(user);
    }
}

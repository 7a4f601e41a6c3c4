package com.caltavel.security.acl;

import com.caltavel.security.Principal;
import com.caltavel.user.User;

import java.io.Serializable;

/**
 * A user as a principal. It holds the whole User, so a receiver can insert a user it does not know.
 */
public class AclUser implements Principal, Serializable
{
    private static final long serialVersionUID = 1L;

    private User user;

    public AclUser(User user)
    {
        this.user = user;
    }

    public User getUser()
    {
        return user;
    }

    public String getID()
    {
        return user.getID();
    }

    public String getName()
    {
        return user.getFormattedName();
    }
}

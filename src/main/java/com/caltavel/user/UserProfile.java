package com.caltavel.user;

import java.util.ArrayList;
import java.util.List;

/**
 * What a person takes part in locally: the invitations and the concepts whose access lists have named
 * them.
 */
public class UserProfile
{
    private List invitations = new ArrayList();
    private List nodes = new ArrayList();

    public List getInvitations()
    {
        return invitations;
    }

    public List getNodes()
    {
        return nodes;
    }
}

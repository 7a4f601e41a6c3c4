package com.caltavel.security.acl;

import com.caltavel.concept.Concept;
import com.caltavel.security.Principal;

import java.io.Serializable;

/**
 * A concept as a principal, such as the project a document or task is shared with. It keeps the
 * concept's id and title, not the concept.
 */
public class AclConcept implements Principal, Serializable
{
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;

    public AclConcept(Concept concept)
    {
        this.id = concept.getID();
        this.name = concept.getTitle();
    }

    public String getID()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }
}

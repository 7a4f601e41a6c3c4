package com.caltavel.dataaccess;

import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.concept.Project;
import com.caltavel.concept.Relationship;
import com.caltavel.concept.Remark;
import com.caltavel.security.acl.Acl;
import com.caltavel.security.acl.AclUserFactory;
import com.caltavel.user.User;

import javax.jdo.JDOUserException;

/**
 * Stores new objects with everything they reach; the event's source is the stored object.
 */
public class InsertTool extends DataAccessTool
{
    InsertTool(DefaultDataAccess da)
    {
        super(da);
    }

    /**
     * 603. A user whose id is stored already is refused with a JDOUserException.
     */
    public void user(User user)
    {
        apply(null, user, INSERT_USER, null, null, () -> {
            if (da.select().user(user.getID()) != null) throw new JDOUserException("A user with this id is stored already: " + user);
            pm().makePersistent(user);
        });
    }

    /**
     * 602 for a project, root or project bundle, 604 document, 605 relationship, 606 task, 607
     * remark, else 601.
     */
    public void concept(User requester, Concept concept)
    {
        int type;
        switch (concept.getType())
        {
            case 1001: case 1007: case 1008: type = INSERT_PROJECT; break;
            case 1002: type = INSERT_DOCUMENT; break;
            case 1003: type = INSERT_RELATIONSHIP; break;
            case 1005: type = INSERT_TASK; break;
            case 1006: type = INSERT_REMARK; break;
            default: type = INSERT_CONCEPT;
        }
        apply(requester, concept, type, null, null, () -> pm().makePersistent(concept));
    }

    public void project(User requester, Project project)
    {
        apply(requester, project, INSERT_PROJECT, null, null, () -> pm().makePersistent(project));
    }

    public void document(User requester, Document document)
    {
        apply(requester, document, INSERT_DOCUMENT, null, null, () -> pm().makePersistent(document));
    }

    /**
     * 605. A relationship with no access list of its own is owned by the requester, who made it.
     */
    public void relationship(User requester, Relationship relationship)
    {
        if (!relationship.hasAcl() && requester != null) relationship.setAcl(new Acl(relationship.getID(), AclUserFactory.createAclUser(requester)));
        apply(requester, relationship, INSERT_RELATIONSHIP, null, null, () -> pm().makePersistent(relationship));
    }

    public void remark(User requester, Remark remark)
    {
        apply(requester, remark, INSERT_REMARK, null, null, () -> pm().makePersistent(remark));
    }
}

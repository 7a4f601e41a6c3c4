package com.caltavel.dataaccess;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptTemplate;
import com.caltavel.concept.Document;
import com.caltavel.concept.Layout;
import com.caltavel.concept.Project;
import com.caltavel.concept.Relationship;
import com.caltavel.concept.Remark;
import com.caltavel.concept.Task;
import com.caltavel.concept.Trash;
import com.caltavel.notifications.Alarm;
import com.caltavel.notifications.Alert;
import com.caltavel.notifications.Notification;
import com.caltavel.security.Principal;
import com.caltavel.security.acl.Acl;
import com.caltavel.security.acl.AclEntry;
import com.caltavel.security.acl.AclUserFactory;
import com.caltavel.security.acl.Permissions;
import com.caltavel.user.Person;
import com.caltavel.user.User;

/**
 * Links concepts, users and principals to concepts. New objects that a stored concept then reaches
 * are stored with it. The event's source is the concept added to, its value what was added.
 */
public class AddTool extends DataAccessTool
{
    AddTool(DefaultDataAccess da)
    {
        super(da);
    }

    /**
     * 101 (value: the Child). A concept the project holds already is not added again.
     */
    public void child(User requester, Project project, Child child)
    {
        apply(requester, project, ADD_CHILD, child, null, () -> {
            if (!project.getChildren().contains(child)) project.addChild(child);
            link(child.getConcept().getLocations(), project);
        });
    }

    public void child(User requester, Project project, Concept concept, Layout layout)
    {
        child(requester, project, new Child(concept, layout));
    }

    /**
     * The matrix is the six values of an AffineTransform.
     */
    public void child(User requester, Project project, Concept concept, double[] matrix)
    {
        child(requester, project, new Child(concept, new Layout(matrix)));
    }

    /**
     * 103; the project becomes the document's last accessed location.
     */
    public void document(User requester, Project project, Document document)
    {
        apply(requester, project, ADD_DOCUMENT, document, null, () -> {
            link(project.getDocuments(), document);
            link(document.getLocations(), project);
            document.getLocations().setLastAccessed(project);
        });
    }

    /**
     * 102; a relationship not yet stored is stored with the concept.
     */
    public void relationship(User requester, Concept concept, Relationship relationship)
    {
        apply(requester, concept, ADD_RELATIONSHIP, relationship, null, () -> link(concept.getRelationships(), relationship));
    }

    /**
     * 105; the concept may be a task (a follow-up).
     */
    public void task(User requester, Concept concept, Task task)
    {
        apply(requester, concept, ADD_TASK, task, null, () -> {
            link(concept.getTasks(), task);
            link(task.getLocations(), concept);
        });
    }

    /**
     * 106.
     */
    public void remark(User requester, Concept concept, Remark remark)
    {
        apply(requester, concept, ADD_REMARK, remark, null, () -> {
            link(concept.getRemarks(), remark);
            link(remark.getLocations(), concept);
        });
    }

    /**
     * Adds the user to the concept's governing access list, or raises the user's permissions
     * there, on the requester's authority (see Acl.addEntry). Then 104 (to the added user) and 111
     * (to the other members), data: the permissions. A refused change fires nothing.
     */
    public void user(User requester, Concept concept, User user, Permissions permissions)
    {
        Acl acl = concept.getAcl();
        if (acl != null && user != null && commit(() -> {
                boolean added = acl.addEntry(id(requester), new AclEntry(AclUserFactory.createAclUser(user), permissions));
                if (added && user instanceof Person && !((Person) user).getProfile().getNodes().contains(concept))
                    ((Person) user).getProfile().getNodes().add(concept);
                return added;
            }))
        {
            fire(requester, concept, ADD_USER, user, permissions);
            fire(requester, concept, ADD_ACL_USER, user, permissions);
        }
    }

    /**
     * 116, data: the permissions. A refused change fires nothing.
     */
    public void principal(User requester, Concept concept, Principal principal, Permissions permissions)
    {
        Acl acl = concept.getAcl();
        if (acl != null && commit(() -> acl.addEntry(id(requester), new AclEntry(principal, permissions))))
        {
            fire(requester, concept, ADD_PRINCIPAL, principal, permissions);
        }
    }

    /**
     * 109 (source: the trash, value: the concept); a new trash is stored.
     */
    public void trash(User requester, Trash trash, Concept concept)
    {
        apply(requester, trash, ADD_TO_TRASH, concept, null, () -> {
            pm().makePersistent(trash);
            if (!trash.getItems().contains(concept)) trash.getItems().add(concept);
            concept.setInTrash(true);
        });
    }

    /**
     * 114 (source: the buddy).
     */
    public void buddy(Person requester, Person buddy)
    {
        apply(requester, buddy, ADD_BUDDY, null, null, () -> buddy.setIsBuddy(true));
    }

    /**
     * 107, not sent as a message; from then on the alert is raised only by events whose source is
     * the concept. An alert the concept holds already is not added again and fires nothing.
     */
    public void alert(User requester, Concept concept, Alert alert)
    {
        if (commit(() -> {
                alert.setConcept(concept);
                return link(concept, alert);
            }))
        {
            fireLocal(requester, concept, ADD_ALERT, alert);
        }
    }

    /**
     * 108, not sent as a message; an alarm the concept holds already fires nothing.
     */
    public void alarm(User requester, Concept concept, Alarm alarm)
    {
        if (commit(() -> link(concept, alarm))) fireLocal(requester, concept, ADD_ALARM, alarm);
    }

    private static boolean link(Concept concept, Notification notification)
    {
        return !concept.getNotifications().contains(notification) && concept.getNotifications().add(notification);
    }

    private static void link(ConceptTemplate list, Concept concept)
    {
        if (!list.contains(concept)) list.add(concept);
    }
}

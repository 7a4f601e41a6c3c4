package com.caltavel.dataaccess;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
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
import com.caltavel.user.Person;
import com.caltavel.user.User;

/**
 * Unlinks concepts, users and principals from concepts. A concept taken from its last location
 * goes to the trash used by that location. The event's source is the concept removed from, its
 * value what was removed; a removal that finds nothing to remove fires nothing.
 */
public class RemoveTool extends DataAccessTool
{
    RemoveTool(DefaultDataAccess da)
    {
        super(da);
    }

    /**
     * 201 (value: the Child that placed the concept); the concept may be given as its Child.
     */
    public void child(User requester, Project project, Concept concept)
    {
        Child child = (Child) project.getChildren().get(concept);
        if (child != null && commit(() -> {
                if (pm().getObjectId(child) != null) pm().deletePersistent(child);
                return unlink(project, child.getConcept(), true);
            }))
        {
            fire(requester, project, REMOVE_CHILD, child, null);
        }
    }

    /**
     * 203.
     */
    public void document(User requester, Project project, Document document)
    {
        if (commit(() -> unlink(project, document, true))) fire(requester, project, REMOVE_DOCUMENT, document, null);
    }

    /**
     * 205.
     */
    public void task(User requester, Concept concept, Task task)
    {
        if (commit(() -> unlink(concept, task, true))) fire(requester, concept, REMOVE_TASK, task, null);
    }

    /**
     * 206.
     */
    public void remark(User requester, Concept concept, Remark remark)
    {
        if (commit(() -> unlink(concept, remark, true))) fire(requester, concept, REMOVE_REMARK, remark, null);
    }

    /**
     * 210 (source: the concept, value: the location).
     */
    public void location(User requester, Concept location, Concept concept)
    {
        if (commit(() -> unlink(location, concept, true))) fire(requester, concept, REMOVE_FROM_LOCATION, location, null);
    }

    /**
     * The same as location: used when the local user was taken off the concept's access list.
     */
    public void concept(User requester, Concept location, Concept concept)
    {
        location(requester, location, concept);
    }

    /**
     * 202.
     */
    public void relationship(User requester, Concept concept, Relationship relationship)
    {
        if (concept != null && commit(() -> concept.getRelationships().remove(relationship)))
            fire(requester, concept, REMOVE_RELATIONSHIP, relationship, null);
    }

    /**
     * Detaches the relationship from both ends: 202 for each end that held it.
     */
    public void relationship(User requester, Relationship relationship)
    {
        relationship(requester, relationship.getPrimary(), relationship);
        relationship(requester, relationship.getSecondary(), relationship);
    }

    /**
     * Takes the user off the concept's governing access list, on the requester's authority (see
     * Acl.removeEntry). Then 204 (to the removed user) and 211 (to the other members). The concept
     * stays in the person's profile: ithinkallpeopleareidiots walks that list while it takes the
     * person off each concept.
     */
    public void user(User requester, Concept concept, User user)
    {
        Acl acl = concept.getAcl();
        if (acl != null && user != null && commit(() -> acl.removeEntry(id(requester), user.getID())))
        {
            fire(requester, concept, REMOVE_USER, user, null);
            fire(requester, concept, REMOVE_ACL_USER, user, null);
        }
    }

    /**
     * 216 (value: the removed Principal).
     */
    public void principal(User requester, Concept concept, String principalId)
    {
        Acl acl = concept.getAcl();
        Principal principal = acl == null ? null : acl.getPrincipal(principalId);
        if (principal != null && commit(() -> acl.removeEntry(id(requester), principalId)))
            fire(requester, concept, REMOVE_PRINCIPAL, principal, null);
    }

    /**
     * 209 (source: the trash, value: the concept).
     */
    public void trash(User requester, Trash trash, Concept concept)
    {
        apply(requester, trash, REMOVE_FROM_TRASH, concept, null, () -> {
            trash.getItems().remove(concept);
            concept.setInTrash(false);
        });
    }

    /**
     * 214 (source: the buddy, requester: the person who removes them).
     */
    public void buddy(Person owner, Person buddy)
    {
        apply(owner, buddy, REMOVE_BUDDY, null, null, () -> buddy.setIsBuddy(false));
    }

    /**
     * 207, not sent as a message; the alert is deleted from the store.
     */
    public void alert(User requester, Concept concept, Alert alert)
    {
        if (commit(() -> unlink(concept, alert))) fireLocal(requester, concept, REMOVE_ALERT, alert);
    }

    /**
     * 208, not sent as a message; the alarm is deleted from the store.
     */
    public void alarm(User requester, Concept concept, Alarm alarm)
    {
        if (commit(() -> unlink(concept, alarm))) fireLocal(requester, concept, REMOVE_ALARM, alarm);
    }

    private boolean unlink(Concept concept, Notification notification)
    {
        boolean removed = concept.getNotifications().remove(notification);
        if (removed && pm().getObjectId(notification) != null) pm().deletePersistent(notification);
        return removed;
    }
}

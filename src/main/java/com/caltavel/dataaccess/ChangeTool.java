package com.caltavel.dataaccess;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.concept.Project;
import com.caltavel.concept.Relationship;
import com.caltavel.security.acl.Acl;
import com.caltavel.security.acl.AclEntry;
import com.caltavel.security.acl.AclUserFactory;
import com.caltavel.security.acl.Permissions;
import com.caltavel.user.Name;
import com.caltavel.user.Person;
import com.caltavel.user.User;

import java.awt.geom.AffineTransform;

/**
 * Changes one property of a stored concept or user, on the same instance the caller holds. The
 * event's source is the concept (or user), its value the new value.
 */
public class ChangeTool extends DataAccessTool
{
    ChangeTool(DefaultDataAccess da)
    {
        super(da);
    }

    public void title(User requester, Concept concept, String title)
    {
        apply(requester, concept, CHANGE_TITLE, title, null, () -> concept.setTitle(title));
    }

    public void description(User requester, Concept concept, String description)
    {
        apply(requester, concept, CHANGE_DESCRIPTION, description, null, () -> concept.setDescription(description));
    }

    public void type(User requester, Concept concept, int type)
    {
        apply(requester, concept, CHANGE_TYPE, Integer.valueOf(type), null, () -> concept.setType(type));
    }

    public void size(User requester, Concept concept, long size)
    {
        apply(requester, concept, CHANGE_SIZE, Long.valueOf(size), null, () -> concept.setSize(size));
    }

    public void dueDate(User requester, Concept concept, long date)
    {
        apply(requester, concept, CHANGE_DUE_DATE, Long.valueOf(date), null, () -> concept.setDueDate(date));
    }

    public void completionDate(User requester, Concept concept, long date)
    {
        apply(requester, concept, CHANGE_COMPLETION_DATE, Long.valueOf(date), null, () -> concept.setCompletionDate(date));
    }

    public void modifiedDate(User requester, Concept concept, long date)
    {
        apply(requester, concept, CHANGE_MODIFIED_DATE, Long.valueOf(date), null, () -> concept.setModifiedDate(date));
    }

    public void lastViewedDate(User requester, Concept concept, long date)
    {
        apply(requester, concept, CHANGE_LAST_VIEWED_DATE, Long.valueOf(date), null, () -> concept.setLastViewedDate(date));
    }

    public void startDate(User requester, Concept concept, long date)
    {
        apply(requester, concept, CHANGE_START_DATE, Long.valueOf(date), null, () -> concept.setStartDate(date));
    }

    /**
     * 0 low, 1 medium, 2 high.
     */
    public void priority(User requester, Concept concept, int level)
    {
        apply(requester, concept, CHANGE_PRIORITY, Integer.valueOf(level), null, () -> concept.setPriorityLevel(level));
    }

    public void isRecurring(User requester, Concept concept, boolean isRecurring)
    {
        apply(requester, concept, CHANGE_RECURRENCE, Boolean.valueOf(isRecurring), null, () -> concept.setIsRecurrence(isRecurring));
    }

    /**
     * 310; the value is the transform.
     */
    public void layout(User requester, Concept concept, AffineTransform transform)
    {
        double[] matrix = new double[6];
        transform.getMatrix(matrix);
        apply(requester, concept, CHANGE_LAYOUT, transform, null, () -> concept.getLayout().setMatrix(matrix));
    }

    public void layout(User requester, Concept concept, double[] matrix)
    {
        apply(requester, concept, CHANGE_LAYOUT, matrix, null, () -> concept.getLayout().setMatrix(matrix));
    }

    /**
     * 318: the child's placement in the project (source: the project, value: the child, data: the
     * transform).
     */
    public void layout(User requester, Project project, Child child, AffineTransform transform)
    {
        double[] matrix = new double[6];
        transform.getMatrix(matrix);
        apply(requester, project, CHANGE_CHILD_LAYOUT, child, transform, () -> child.getLayout().setMatrix(matrix));
    }

    /**
     * The six values of a transform, or two: a new position {x, y} at the same scale.
     */
    public void layout(User requester, Project project, Child child, double[] matrix)
    {
        apply(requester, project, CHANGE_CHILD_LAYOUT, child, matrix, () -> {
            double[] m = matrix;
            if (matrix.length == 2)
            {
                m = child.getLayout().getMatrix();
                m[4] = matrix[0];
                m[5] = matrix[1];
            }
            child.getLayout().setMatrix(m);
        });
    }

    /**
     * 311 (value: the key, data: the new value).
     */
    public void visualProperty(User requester, Concept concept, String key, String value)
    {
        apply(requester, concept, CHANGE_VISUAL_PROPERTY, key, value, () -> concept.putVisualProperty(key, value));
    }

    /**
     * 312 (source and requester: the person).
     */
    public void name(Person person, Name name)
    {
        apply(person, person, CHANGE_NAME, name, null, () -> person.setName(name));
    }

    /**
     * 316: sets the user's entry in the governing access list to these permissions, on the
     * requester's authority (value: the user, data: the permissions). The owner's entry stays.
     */
    public void permissions(User requester, Concept concept, User user, Permissions permissions)
    {
        Acl acl = concept.getAcl();
        if (acl != null && commit(() -> acl.checkPermission(id(requester), Permissions.SHARE)
                && (acl.removeEntry(id(requester), user.getID())
                | acl.addEntry(id(requester), new AclEntry(AclUserFactory.createAclUser(user), permissions)))))
        {
            fire(requester, concept, CHANGE_PERMISSIONS, user, permissions);
        }
    }

    /**
     * 317 (value: the new owner); only the owner may give the concept away.
     */
    public void owner(User requester, Concept concept, User owner)
    {
        Acl acl = concept.getAcl();
        if (acl != null && commit(() -> acl.setOwner(id(requester), AclUserFactory.createAclUser(owner))))
        {
            fire(requester, concept, CHANGE_OWNER, owner, null);
        }
    }

    /**
     * 320: the role the relationship has as seen from the concept (value: the concept, data: the
     * role).
     */
    public void role(User requester, Relationship relationship, Project concept, String role)
    {
        apply(requester, relationship, CHANGE_ROLE, concept, role, () -> relationship.setRole(concept, role));
    }

    /**
     * 321: replaces the concept's own access list.
     */
    public void acl(User requester, Concept concept, Acl acl)
    {
        apply(requester, concept, CHANGE_ACL, acl, null, () -> concept.setAcl(acl));
    }

    /**
     * 322: a new content or version of the document (value: the file's path, data: the action
     * keys). Nothing stored changes; the versioning listener does the work, so the document may be
     * a transient copy.
     */
    public void document(User requester, Document document, String path, String actionKeys)
    {
        apply(requester, document, CHANGE_DOCUMENT, path, actionKeys, () -> {});
    }

    /**
     * 330 (value: the new path, data: the old one).
     */
    public void documentPath(User requester, Concept concept, String path)
    {
        String old = concept.getDocumentPath();
        apply(requester, concept, CHANGE_DOCUMENT_PATH, path, old, () -> concept.setDocumentPath(path));
    }

    /**
     * 326: copies a received concept's properties onto the stored one; the path, access list and
     * links stay.
     */
    public void propertiesOfTheConceptToTheConcept(Concept local, Concept incoming)
    {
        apply(null, local, CHANGE_PROPERTIES, incoming, null, () -> {
            local.setTitle(incoming.getTitle());
            local.setDescription(incoming.getDescription());
            local.setStartDate(incoming.getStartDate());
            local.setDueDate(incoming.getDueDate());
            local.setCompletionDate(incoming.getCompletionDate());
            local.setModifiedDate(incoming.getModifiedDate());
            local.setPriorityLevel(incoming.getPriorityLevel());
            local.setIsRecurrence(incoming.isRecurrence());
            local.setSize(incoming.getSize());
            local.setExt(incoming.getExt());
            local.setVisualProperties(incoming.getVisualProperties());
        });
    }

    /**
     * The code picks the property: 324 public id, 334 type, 335 internal id (source and requester:
     * the user).
     */
    public void stringValue(User user, String value, int code)
    {
        apply(user, user, code, value, null, () -> {
            switch (code)
            {
                case CHANGE_PUBLIC_ID: user.setPublicID(value); break;
                case CHANGE_USER_TYPE: user.setType(value); break;
                case CHANGE_USER_ID: user.setID(value); break;
                default: throw new IllegalArgumentException("No user property for code " + code);
            }
        });
    }

    /**
     * The code picks the property: 336 whether a person is a buddy.
     */
    public void booleanValue(User user, boolean value, int code)
    {
        apply(user, user, code, Boolean.valueOf(value), null, () -> {
            if (code != CHANGE_BUDDY || !(user instanceof Person)) throw new IllegalArgumentException("No user property for code " + code);
            ((Person) user).setIsBuddy(value);
        });
    }
}

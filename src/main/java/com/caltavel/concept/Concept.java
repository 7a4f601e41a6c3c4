package com.caltavel.concept;

import com.caltavel.IdentifiableItem;
import com.caltavel.concept.keyword.KeywordList;
import com.caltavel.security.acl.AccessControlledItem;
import com.caltavel.security.acl.Acl;
import com.caltavel.security.acl.Permissions;
import com.caltavel.util.GUIDFactory;
import com.caltavel.util.HashCodeUtility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of the user's graph. The type code tells the kind:
 * 1000 trash, 1001 project, 1002 document, 1003 relationship, 1004 child (a concept placed in a
 * project), 1005 task, 1006 remark, 1007 root, 1008 project bundle, 1009 root bundle (the home,
 * "Collections"), 1010 line. The id is set at creation, before the concept is stored, and concepts
 * are equal when their ids are.
 *
 * The lists of linked concepts (locations, tasks, remarks, relationships) and of notifications are
 * transient: a concept travels in a message without them and the receiver links it to its own
 * copies. Each getter gives an empty list where there is none.
 *
 * Access: a concept either holds its own access list (hasAcl) or is governed by the list of the
 * nearest location that holds one (getLocationOfAcl); getAcl gives the governing list, or null.
 */
public abstract class Concept implements IdentifiableItem, AccessControlledItem, Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    private String id = GUIDFactory.createGUID();
    private int type;
    private String title = "";
    private String description = "";
    private long createdDate = System.currentTimeMillis();
    private long modifiedDate = createdDate;
    private long lastViewedDate;
    private long startDate;
    private long dueDate;
    private long completionDate;
    private int priorityLevel;
    private boolean isRecurrence;
    private long size;
    private String ext = "";
    private boolean inTrash;
    private String documentPath = "";
    private Map visualProperties = new HashMap();
    private Layout layout = new Layout();
    private KeywordList keywords = new KeywordList();
    private Acl acl;
    private transient ConceptTemplate locations;
    private transient ConceptTemplate tasks;
    private transient ConceptTemplate remarks;
    private transient ConceptTemplate relationships;
    private transient List notifications;

    protected Concept(int type)
    {
        this.type = type;
    }

    public String getID()
    {
        return id;
    }

    public void setID(String id)
    {
        this.id = id;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public String typeToString()
    {
        switch (type)
        {
            case 1000: return "Trash";
            case 1001: return "Project";
            case 1002: return "Document";
            case 1003: return "Relationship";
            case 1004: return "Child";
            case 1005: return "Task";
            case 1006: return "Remark";
            case 1007: return "Root";
            case 1008: return "Project Bundle";
            case 1009: return "Root Bundle";
            case 1010: return "Line";
            default: return "Concept " + type;
        }
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public long getCreatedDate()
    {
        return createdDate;
    }

    public long getModifiedDate()
    {
        return modifiedDate;
    }

    public void setModifiedDate(long modifiedDate)
    {
        this.modifiedDate = modifiedDate;
    }

    public long getLastViewedDate()
    {
        return lastViewedDate;
    }

    public void setLastViewedDate(long lastViewedDate)
    {
        this.lastViewedDate = lastViewedDate;
    }

    public long getStartDate()
    {
        return startDate;
    }

    public void setStartDate(long startDate)
    {
        this.startDate = startDate;
    }

    public long getDueDate()
    {
        return dueDate;
    }

    public void setDueDate(long dueDate)
    {
        this.dueDate = dueDate;
    }

    public long getCompletionDate()
    {
        return completionDate;
    }

    public void setCompletionDate(long completionDate)
    {
        this.completionDate = completionDate;
    }

    /**
     * 0 low, 1 medium, 2 high.
     */
    public int getPriorityLevel()
    {
        return priorityLevel;
    }

    public void setPriorityLevel(int priorityLevel)
    {
        this.priorityLevel = priorityLevel;
    }

    public boolean isRecurrence()
    {
        return isRecurrence;
    }

    public void setIsRecurrence(boolean isRecurrence)
    {
        this.isRecurrence = isRecurrence;
    }

    public long getSize()
    {
        return size;
    }

    public void setSize(long size)
    {
        this.size = size;
    }

    public String getExt()
    {
        return ext;
    }

    public void setExt(String ext)
    {
        this.ext = ext;
    }

    public boolean inTrash()
    {
        return inTrash;
    }

    public void setInTrash(boolean inTrash)
    {
        this.inTrash = inTrash;
    }

    public String getDocumentPath()
    {
        return documentPath;
    }

    public void setDocumentPath(String documentPath)
    {
        this.documentPath = documentPath;
    }

    public Map getVisualProperties()
    {
        return visualProperties;
    }

    public String getVisualProperty(String key)
    {
        return (String) visualProperties.get(key);
    }

    public void setVisualProperties(Map visualProperties)
    {
        this.visualProperties = visualProperties == null ? new HashMap() : visualProperties;
    }

    public void putVisualProperty(String key, String value)
    {
        visualProperties.put(key, value);
    }

    public Layout getLayout()
    {
        return layout;
    }

    public void setLayout(Layout layout)
    {
        this.layout = layout;
    }

    public KeywordList getKeywords()
    {
        return keywords;
    }

    /**
     * The concepts this one sits in: projects, or for a subtask its parent task.
     */
    public ConceptTemplate getLocations()
    {
        if (locations == null) locations = new ConceptTemplate();
        return locations;
    }

    public void setLocations(ConceptTemplate locations)
    {
        this.locations = locations;
    }

    public void addLocation(Concept location)
    {
        getLocations().add(location);
    }

    public ConceptTemplate getTasks()
    {
        if (tasks == null) tasks = new ConceptTemplate();
        return tasks;
    }

    public ConceptTemplate getRemarks()
    {
        if (remarks == null) remarks = new ConceptTemplate();
        return remarks;
    }

    public ConceptTemplate getRelationships()
    {
        if (relationships == null) relationships = new ConceptTemplate();
        return relationships;
    }

    public void setRelationships(ConceptTemplate relationships)
    {
        this.relationships = relationships;
    }

    /**
     * The alarms and alerts set on this concept.
     */
    public List getNotifications()
    {
        if (notifications == null) notifications = new ArrayList();
        return notifications;
    }

    public Acl getAcl()
    {
        return getLocationOfAcl().acl;
    }

    public void setAcl(Acl acl)
    {
        this.acl = acl;
    }

    public boolean hasAcl()
    {
        return acl != null;
    }

    /**
     * This concept when it holds its own access list, else the nearest location (searched through
     * the locations in order, depth first) that holds one, else this concept.
     */
    public Concept getLocationOfAcl()
    {
        Concept c = findLocationOfAcl(new ArrayList());
        return c == null ? this : c;
    }

    private Concept findLocationOfAcl(List seen)
    {
        if (acl != null) return this;
        seen.add(this);
        for (int i = 0; i < getLocations().size(); i++)
        {
            Concept location = getLocations().get(i);
            Concept c = seen.contains(location) ? null : location.findLocationOfAcl(seen);
            if (c != null) return c;
        }
        return null;
    }

    public boolean isOwner(String userId)
    {
        return getAcl() != null && getAcl().isOwner(userId);
    }

    public boolean checkPermission(String userId, int permissionBits)
    {
        return getAcl() != null && getAcl().checkPermission(userId, permissionBits);
    }

    public boolean canModify(String principalId)
    {
        return checkPermission(principalId, Permissions.WRITE);
    }

    /**
     * Shared: the governing access list names someone besides the owner.
     */
    public boolean isPublic()
    {
        return getAcl() != null && getAcl().getEntries().length > 1;
    }

    /**
     * A copy with a new id, its own layout and visual properties, the same access list and no linked
     * concepts.
     */
    Concept copy()
    {
        try
        {
            Concept c = (Concept) clone();
            c.id = GUIDFactory.createGUID();
            c.layout = new Layout(layout.getMatrix());
            c.layout.setArrangeAs(layout.getArrangeAs());
            c.visualProperties = new HashMap(visualProperties);
            c.locations = c.tasks = c.remarks = c.relationships = null;
            c.notifications = null;
            return c;
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public boolean equals(Object o)
    {
        return o instanceof Concept && getID() != null && getID().equals(((Concept) o).getID());
    }

    public int hashCode()
    {
        return HashCodeUtility.hashCode(0, getID());
    }

    public String toString()
    {
        return typeToString() + "[id=" + getID() + ", title=" + getTitle() + "]";
    }
}

package com.caltavel.concept;

import com.caltavel.security.acl.Acl;
import com.caltavel.security.acl.AclEntry;
import com.caltavel.security.acl.AclUser;
import com.caltavel.security.acl.AclUserFactory;
import com.caltavel.user.User;

import java.io.File;
import java.net.URL;

/**
 * Creates concepts. A concept created with an owner gets its own access list with that owner; one
 * created with a null owner has none (it is governed by its locations).
 */
public class ConceptFactory
{
    /**
     * The concept for a type code (see Concept): a Project for 1001, 1007, 1008 and 1009, a Task for
     * 1005, and so on.
     */
    public static Concept createConcept(int type, String title, User owner)
    {
        switch (type)
        {
            case 1000: return init(new Trash(null), title, owner);
            case 1002: return init(new Document(), title, owner);
            case 1003: return init(new Relationship(null, null, 0), title, owner);
            case 1004: return init(new Child(null, new Layout()), title, owner);
            case 1005: return createTask(title, owner);
            case 1006: return createRemark(title, owner);
            case 1010: return init(new Line(), title, owner);
            default: return init(new Project(type), title, owner);
        }
    }

    public static Project createRootBundle(String title, User owner)
    {
        return (Project) init(new Project(1009), title, owner);
    }

    public static Project createRoot(String title, User owner)
    {
        return (Project) init(new Project(1007), title, owner);
    }

    public static Project createProjectBundle(String title, User owner)
    {
        return (Project) init(new Project(1008), title, owner);
    }

    public static Project createProject(String title, User owner)
    {
        return (Project) init(new Project(1001), title, owner);
    }

    /**
     * A project for a directory, titled by its name.
     */
    public static Project createProject(File dir, User owner)
    {
        Project p = createProject(dir.getName(), owner);
        p.setDocumentPath(dir.getAbsolutePath());
        return p;
    }

    public static Document createDocument(File f, User owner)
    {
        Document d = (Document) init(new Document(), f.getName(), owner);
        d.setDocumentPath(f.getAbsolutePath());
        d.setDocType(100);
        d.setSize(f.length());
        int dot = f.getName().lastIndexOf('.');
        if (dot > 0) d.setExt(f.getName().substring(dot + 1));
        return d;
    }

    public static Document createDocument(URL url, String title, User owner)
    {
        Document d = (Document) init(new Document(), title, owner);
        d.setDocumentPath(url.toString());
        d.setDocType(101);
        return d;
    }

    /**
     * A copy of the document with a new id and a copy of its own access list.
     */
    public static Document createDocument(Document doc)
    {
        return (Document) createNode(doc);
    }

    /**
     * The text is both the title and the description.
     */
    public static Task createTask(String description, User owner)
    {
        Task t = (Task) init(new Task(), description, owner);
        t.setDescription(description);
        return t;
    }

    public static Remark createRemark(String text, User owner)
    {
        Remark r = (Remark) init(new Remark(), text, owner);
        r.setDescription(text);
        return r;
    }

    public static Relationship createRelationship(Concept primary, Concept secondary)
    {
        return createRelationship(primary, secondary, 0);
    }

    public static Relationship createRelationship(Concept primary, Concept secondary, int relType)
    {
        return new Relationship(primary, secondary, relType);
    }

    public static Child createChild(Concept concept, Layout layout)
    {
        return new Child(concept, layout);
    }

    public static Line createLine(String title)
    {
        return (Line) init(new Line(), title, null);
    }

    public static Trash createTrash(User owner, String beingUsedBy)
    {
        return (Trash) init(new Trash(beingUsedBy), "Trash", owner);
    }

    /**
     * A concept of the same kind with the same values, a new id and a copy of its own access list;
     * linked concepts are not copied.
     */
    public static Concept createNode(Concept c)
    {
        Concept n = c.copy();
        n.setAcl(c.hasAcl() ? copyAcl(c.getAcl()) : null);
        return n;
    }

    private static Concept init(Concept c, String title, User owner)
    {
        c.setTitle(title);
        if (owner != null) c.setAcl(new Acl(c.getID(), AclUserFactory.createAclUser(owner)));
        return c;
    }

    private static Acl copyAcl(Acl acl)
    {
        Acl copy = new Acl(acl.getName(), (AclUser) acl.getOwner());
        AclEntry[] entries = acl.getEntries();
        for (int i = 0; i < entries.length; i++)
            copy.addEntry(acl.getOwner().getID(), entries[i]);
        return copy;
    }
}

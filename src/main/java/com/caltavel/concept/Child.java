package com.caltavel.concept;

/**
 * A concept placed in a project (1004): the project's children list holds these. The id and title
 * are the wrapped concept's, so a Child equals the concept it wraps; so are the description, modified
 * date, size, document path and access list that listings show. The layout is the placement.
 */
public class Child extends Concept
{
    private static final long serialVersionUID = 1L;

    private Concept concept;

    public Child(Concept concept, Layout layout)
    {
        super(1004);
        this.concept = concept;
        setLayout(layout);
    }

    public Concept getConcept()
    {
        return concept;
    }

    public String getID()
    {
        return concept == null ? super.getID() : concept.getID();
    }

    public String getTitle()
    {
        return concept == null ? super.getTitle() : concept.getTitle();
    }

    public String getDescription()
    {
        return concept == null ? super.getDescription() : concept.getDescription();
    }

    public long getModifiedDate()
    {
        return concept == null ? super.getModifiedDate() : concept.getModifiedDate();
    }

    public long getSize()
    {
        return concept == null ? super.getSize() : concept.getSize();
    }

    public String getDocumentPath()
    {
        return concept == null ? super.getDocumentPath() : concept.getDocumentPath();
    }

    public com.caltavel.security.acl.Acl getAcl()
    {
        return concept == null ? super.getAcl() : concept.getAcl();
    }
}

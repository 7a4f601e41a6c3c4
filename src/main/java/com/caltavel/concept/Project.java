package com.caltavel.concept;

/**
 * A project (1001), root (1007), project bundle (1008) or root bundle (1009). Its children are Child
 * wrappers that place a concept at a layout; like the other lists of linked concepts they do not
 * travel with the project.
 */
public class Project extends Concept
{
    private static final long serialVersionUID = 1L;

    private transient ConceptTemplate children;
    private transient ConceptTemplate documents;

    Project(int type)
    {
        super(type);
    }

    public ConceptTemplate getChildren()
    {
        if (children == null) children = new ConceptTemplate();
        return children;
    }

    public void setChildren(ConceptTemplate children)
    {
        this.children = children;
    }

    public void addChild(Child child)
    {
        getChildren().add(child);
    }

    public ConceptTemplate getDocuments()
    {
        if (documents == null) documents = new ConceptTemplate();
        return documents;
    }

    public void setDocuments(ConceptTemplate documents)
    {
        this.documents = documents;
    }

    Concept copy()
    {
        Project p = (Project) super.copy();
        p.children = p.documents = null;
        return p;
    }
}

package com.caltavel.concept;

/**
 * A concept placed in a project (1004): the project's children list holds these. The id and title
 * are the wrapped concept's, so a Child equals the concept it wraps; the layout is the placement.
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
}

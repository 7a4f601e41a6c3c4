package com.caltavel.concept.lineage;

import com.caltavel.concept.Concept;

/**
 * One concept on a location path.
 */
public class PathPart
{
    private Concept concept;

    PathPart(Concept concept)
    {
        this.concept = concept;
    }

    public Concept getConcept()
    {
        return concept;
    }
}

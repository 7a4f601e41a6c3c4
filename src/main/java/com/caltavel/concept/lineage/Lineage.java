package com.caltavel.concept.lineage;

import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptTemplate;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a concept sits: the path up through its locations to a concept with none. Where a concept
 * has several locations the path goes through the one it was last opened through (the locations'
 * lastAccessed), else through the first. A location met twice ends the path.
 */
public class Lineage
{
    private Path path;

    public Lineage(Concept concept)
    {
        List concepts = new ArrayList();
        List parts = new ArrayList();
        for (Concept c = concept; c != null && !concepts.contains(c); c = parentOf(c))
        {
            concepts.add(c);
            parts.add(0, new PathPart(c));
        }
        path = new Path(parts);
    }

    public Path getPath()
    {
        return path;
    }

    private static Concept parentOf(Concept c)
    {
        ConceptTemplate locations = c.getLocations();
        if (locations.size() == 0) return null;
        Concept last = locations.getLastAccessed();
        return last != null && locations.contains(last) ? last : locations.get(0);
    }
}

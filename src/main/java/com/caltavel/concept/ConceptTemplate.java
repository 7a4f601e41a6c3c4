package com.caltavel.concept;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of concepts: a concept's locations, tasks, remarks or relationships, a project's
 * children or documents. Lookups use equals, so in a list of children (Child wrappers) a concept
 * finds the Child that wraps it. lastAccessed remembers the location a concept was last opened
 * through.
 */
public class ConceptTemplate
{
    private List concepts = new ArrayList();
    private Concept lastAccessed;

    public ConceptTemplate()
    {
    }

    public void add(Concept concept)
    {
        concepts.add(concept);
    }

    /**
     * Removes the entry equal to the concept (the Child wrapping it, in a list of children).
     */
    public boolean remove(Concept concept)
    {
        return concepts.remove(concept);
    }

    public int size()
    {
        return concepts.size();
    }

    public Concept get(int index)
    {
        return (Concept) concepts.get(index);
    }

    /**
     * The entry equal to the concept (the Child wrapping it, in a list of children), or null.
     */
    public Concept get(Concept concept)
    {
        int i = concepts.indexOf(concept);
        return i < 0 ? null : get(i);
    }

    public Concept get(String id)
    {
        for (int i = 0; i < concepts.size(); i++)
        {
            if (get(i).getID().equals(id)) return get(i);
        }
        return null;
    }

    public boolean contains(Concept concept)
    {
        return concepts.contains(concept);
    }

    /**
     * A copy; changing it leaves this list as it is.
     */
    public List getConcepts()
    {
        return new ArrayList(concepts);
    }

    public Concept[] toArray()
    {
        return toArray(new Concept[concepts.size()]);
    }

    public Concept[] toArray(Concept[] a)
    {
        return (Concept[]) concepts.toArray(a);
    }

    public Concept getLastAccessed()
    {
        return lastAccessed;
    }

    public void setLastAccessed(Concept lastAccessed)
    {
        this.lastAccessed = lastAccessed;
    }
}

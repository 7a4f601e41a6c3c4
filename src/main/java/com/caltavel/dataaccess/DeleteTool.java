package com.caltavel.dataaccess;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Project;
import com.caltavel.concept.Relationship;
import com.caltavel.concept.Trash;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Deletes stored objects for good, after unlinking them from the concepts that hold them. Fires no
 * event.
 */
public class DeleteTool extends DataAccessTool
{
    DeleteTool(DefaultDataAccess da)
    {
        super(da);
    }

    /**
     * Deletes the stored object; for a concept, the stored concept with its id, so a received copy
     * deletes the local one.
     */
    public void item(Object item)
    {
        Object stored = item instanceof Concept ? da.select().concept(((Concept) item).getID()) : item;
        if (stored != null && pm().getObjectId(stored) != null) commit(() -> delete(stored));
    }

    /**
     * Deletes a concept that is in the trash.
     */
    public void trashItem(Concept concept)
    {
        commit(() -> delete(concept));
    }

    /**
     * Empties every trash: the concepts in it are deleted.
     */
    public void trash()
    {
        commit(() -> {
            List items = new ArrayList();
            for (Iterator i = pm().getExtent(Trash.class, true).iterator(); i.hasNext();)
                items.addAll(((Trash) i.next()).getItems());
            for (int i = 0; i < items.size(); i++)
                delete(items.get(i));
            return true;
        });
    }

    /**
     * Deletes the object; a concept is first unlinked from its locations (with the Child that placed
     * it), from the concepts it holds, which are deleted with it when it was their only location,
     * and from the trash, and its relationships are deleted with it.
     */
    private boolean delete(Object item)
    {
        if (item instanceof Concept && pm().getObjectId(item) != null)
        {
            Concept concept = (Concept) item;
            Concept[] locations = concept.getLocations().toArray();
            for (int i = 0; i < locations.length; i++)
                unlinkPlaced(locations[i], concept);
            List held = concept.getTasks().getConcepts();
            held.addAll(concept.getRemarks().getConcepts());
            if (concept instanceof Project)
            {
                Concept[] children = ((Project) concept).getChildren().toArray();
                for (int i = 0; i < children.length; i++)
                    held.add(((Child) children[i]).getConcept());
                held.addAll(((Project) concept).getDocuments().getConcepts());
            }
            for (int i = 0; i < held.size(); i++)
            {
                Concept c = (Concept) held.get(i);
                unlinkPlaced(concept, c);
                if (c.getLocations().size() == 0) delete(c);
            }
            Concept[] relationships = concept.getRelationships().toArray();
            for (int i = 0; i < relationships.length; i++)
                delete(relationships[i]);
            if (concept instanceof Relationship)
            {
                Relationship r = (Relationship) concept;
                if (r.getPrimary() != null) r.getPrimary().getRelationships().remove(r);
                if (r.getSecondary() != null) r.getSecondary().getRelationships().remove(r);
            }
            untrash(concept);
        }
        if (pm().getObjectId(item) != null) pm().deletePersistent(item);
        return true;
    }

    /**
     * Unlinks the concept from the location and deletes the Child that placed it there.
     */
    private void unlinkPlaced(Concept location, Concept concept)
    {
        Concept child = location instanceof Project ? ((Project) location).getChildren().get(concept) : null;
        if (child != null && pm().getObjectId(child) != null) pm().deletePersistent(child);
        unlink(location, concept, false);
    }
}

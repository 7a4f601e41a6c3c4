package com.caltavel.dataaccess;

import com.caltavel.concept.Concept;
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

    private boolean delete(Object item)
    {
        if (item instanceof Concept)
        {
            Concept concept = (Concept) item;
            Concept[] locations = concept.getLocations().toArray();
            for (int i = 0; i < locations.length; i++)
                unlink(locations[i], concept, false);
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
}

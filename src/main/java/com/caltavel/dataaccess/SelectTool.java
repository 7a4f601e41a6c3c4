package com.caltavel.dataaccess;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.concept.Relationship;
import com.caltavel.concept.Trash;
import com.caltavel.user.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.jdo.Query;

/**
 * Lookups; they take no lock and fire no event. A lookup by id gives null when nothing matches.
 */
public class SelectTool extends DataAccessTool
{
    SelectTool(DefaultDataAccess da)
    {
        super(da);
    }

    /**
     * The user with this internal id or public id (e-mail address, in any case).
     */
    public User user(String id)
    {
        for (Iterator i = pm().getExtent(User.class, true).iterator(); id != null && i.hasNext();)
        {
            User user = (User) i.next();
            if (id.equals(user.getID()) || id.equalsIgnoreCase(user.getPublicID())) return user;
        }
        return null;
    }

    /**
     * The stored concept with this id; never a Child, which only places a concept in a project.
     */
    public Concept concept(String id)
    {
        for (Iterator i = pm().getExtent(Concept.class, true).iterator(); id != null && i.hasNext();)
        {
            Concept concept = (Concept) i.next();
            if (!(concept instanceof Child) && id.equals(concept.getID())) return concept;
        }
        return null;
    }

    /**
     * The same lookup on behalf of a requester; permissions are checked by the callers.
     */
    public Concept concept(User requester, String id)
    {
        return concept(id);
    }

    public Document document(User requester, String id)
    {
        Concept concept = concept(id);
        return concept instanceof Document ? (Document) concept : null;
    }

    public Relationship relationship(User requester, String id)
    {
        Concept concept = concept(id);
        return concept instanceof Relationship ? (Relationship) concept : null;
    }

    /**
     * The trash used by the concept with this id.
     */
    public Trash trash(String beingUsedById)
    {
        for (Iterator i = pm().getExtent(Trash.class, true).iterator(); i.hasNext();)
        {
            Trash trash = (Trash) i.next();
            if (trash.getBeingUsedBy() != null && trash.getBeingUsedBy().equals(beingUsedById)) return trash;
        }
        return null;
    }

    /**
     * The stored instances of the class and its subclasses that the filter accepts (an empty filter
     * accepts all), in the order they were stored; as with concept(id), a Child is left out unless
     * Child is the candidate.
     */
    public List query(Class candidate, String filter)
    {
        return results(candidate, pm().newQuery(candidate, filter).execute());
    }

    /**
     * The same, with one declared parameter (for example "String path") that the filter names and
     * value gives, so a value such as a path is never spliced into the filter.
     */
    public List query(Class candidate, String filter, String parameter, Object value)
    {
        Query query = pm().newQuery(candidate, filter);
        query.declareParameters(parameter);
        return results(candidate, query.execute(value));
    }

    private static List results(Class candidate, Object found)
    {
        List results = new ArrayList((Collection) found);
        for (Iterator i = results.iterator(); candidate != Child.class && i.hasNext();)
            if (i.next() instanceof Child) i.remove();
        return results;
    }

    /**
     * The element at the index, or null when the list is too short.
     */
    public Object getResult(List results, int index)
    {
        return results != null && index >= 0 && index < results.size() ? results.get(index) : null;
    }
}

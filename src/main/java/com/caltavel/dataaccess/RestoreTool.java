package com.caltavel.dataaccess;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Layout;
import com.caltavel.concept.Project;
import com.caltavel.user.User;

/**
 * Takes concepts out of the trash.
 */
public class RestoreTool extends DataAccessTool
{
    RestoreTool(DefaultDataAccess da)
    {
        super(da);
    }

    /**
     * 401: the concept (valueId) leaves the trash and goes back into the location (sourceId): as a
     * task or remark by its type, else as a child of a project (source: the location, value: the
     * concept). Nothing happens when either is not stored.
     */
    public void concept(User requester, String sourceId, String valueId)
    {
        Concept location = da.select().concept(sourceId);
        Concept concept = da.select().concept(valueId);
        if (location != null && concept != null)
        {
            apply(requester, location, RESTORE_CONCEPT, concept, null, () -> {
                untrash(concept);
                if (concept.getType() == 1005) location.getTasks().add(concept);
                else if (concept.getType() == 1006) location.getRemarks().add(concept);
                else if (location instanceof Project) ((Project) location).addChild(new Child(concept, new Layout()));
                if (!concept.getLocations().contains(location)) concept.addLocation(location);
            });
        }
    }
}

/*
 * Abstract base for models of one user. Each instance registers itself as a data-access listener
 * when built, filters incoming events to user-related codes, and republishes them to its observers
 * as UserUpdateEvents. Subclasses supply the user through getUser and setUser, and the setters
 * submit string changes for that user through change().
 */
package com.caltavel.models;

import com.caltavel.DataServices;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.dataaccess.event.DataAccessEventListener;
import com.caltavel.event.UserUpdateEvent;
import com.caltavel.user.User;

import org.apache.log4j.Logger;

public abstract class UserModel extends DataServicesModel implements
    DataAccessEventListener
{
    protected static transient Logger LOG = Logger.getLogger(UserModel.class);

    public UserModel(DataServices ds)
    {
        super(ds);

        // The model is a listener from construction onward; PersonModel stores its person only
        // after this returns.
        ds.getDataAccess().addDataAccessListener(this);
    }

    public abstract User getUser();

    abstract void setUser(User user);

    /**
     * Forwards each listed event type for whatever user the event carries, not only getUser(), so
     * observers must check the user in the event themselves.
     */
    public void dataAccessCallback(DataAccessEvent dae)
    {
        Object source = dae.getSource();
        Object value = dae.getValue();
        int type = dae.getType();

        // User-related event types that are forwarded to observers.
        if (type == 331
                || type == 323
                || type == 313
                || type == 325
                || type == DataAccessConstants.CHANGE_USER_TYPE
                || type == DataAccessConstants.CHANGE_NAME
                || type == DataAccessConstants.CHANGE_USER_ID
                || type == DataAccessConstants.CHANGE_PERMISSIONS
                || type == DataAccessConstants.ADD_BUDDY
                || type == DataAccessConstants.REMOVE_BUDDY
                || type == 115
                || type == 215
                || type == DataAccessConstants.CHANGE_PUBLIC_ID
                || type == DataAccessConstants.INSERT_USER)
        {
            User user = null;

            // The event's source is preferred. The value is used only when the source is not a
            // User, and events carrying neither are logged and dropped.
            if (source instanceof User)
            {
                user = (User) source;
                UserUpdateEvent event = new UserUpdateEvent(this, user, type);
                notifyObservers(event);
            }
            else if (value instanceof User)
            {
                user = (User) value;
                UserUpdateEvent event = new UserUpdateEvent(this, user, type);
                notifyObservers(event);
            } else {
                // user is still null at this point, so the log shows null.
                LOG.debug(this.getClass().getName() + ".dataAccessCallback [user=" + user + "]");
            }
        }
    }

    /** Sets the user's public ID. */
    public void setPublicID(String publicId)
    {
        // CHANGE_PUBLIC_ID is among the codes dataAccessCallback forwards, as is CHANGE_USER_TYPE in setType.
        change().stringValue(getUser(), publicId, DataAccessConstants.CHANGE_PUBLIC_ID);
    }

    public void setType(String type)
    {
        change().stringValue(getUser(), type, DataAccessConstants.CHANGE_USER_TYPE);
    }    
}

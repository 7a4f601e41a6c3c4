package com.caltavel.models;

import com.caltavel.DataServices;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.dataaccess.event.DataAccessEventListener;
import com.caltavel.event.UserUpdateEvent;
import com.caltavel.user.User;

import org.apache.log4j.Logger;

public abstract class UserModel extends DataServicesModel implements
    DataAccessEventListener
{
    protected static transient Logger LOG = Logger.getLogger(UserModel.class);

    /**
     * Registers itself with data access at construction; this class never unregisters.
     */
    public UserModel(DataServices ds)
    {
        super(ds);

        ds.getDataAccess().addDataAccessListener(this);
    }

    public abstract User getUser();

    abstract void setUser(User user);

    /**
     * Only the listed event types produce a UserUpdateEvent. A User source takes precedence over a
     * User value; if neither is a User, only a debug line is logged, with user still null.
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
                || type == 334
                || type == 312
                || type == 335
                || type == 316
                || type == 114
                || type == 214
                || type == 115
                || type == 215
                || type == 324
                || type == 603)
        {
            User user = null;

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
                LOG.debug(this.getClass().getName() + ".dataAccessCallback [user=" + user + "]");
            }
        }
    }

    /** Sets the user's public ID. */
    public void setPublicID(String publicId)
    {
        // Type 324 is among the codes dataAccessCallback forwards, as is 334 in setType.
        change().stringValue(getUser(), publicId, 324);
    }

    public void setType(String type)
    {
        change().stringValue(getUser(), type, 334);
    }    
}

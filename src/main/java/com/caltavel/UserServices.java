package com.caltavel;

import com.caltavel.concept.Concept;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.dataaccess.event.DataAccessEventListener;
import com.caltavel.user.Person;
import com.caltavel.user.User;
import com.caltavel.user.UserFactory;
import com.caltavel.util.Env;
import com.caltavel.util.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Gives access to the local user and to the other users known to the data
 * store, and forwards user related data access events to registered listeners.
 */
public class UserServices {
    // Logger to print output messages.
    private static transient Logger LOG = Logger.getLogger(UserServices.class);
    /**
     * Created on first account lookup and then reused by both lookup methods, so each lookup
     * overwrites the account data left by the one before.
     */
    protected AccountService acctService;

    protected DataServices ds;
    protected DataAccess da;

    /**
     * Null until start() runs; isLocalUser and getAllBuddies dereference it and fail before then.
     */
    protected User localUser;
    protected boolean running = false;
    protected boolean isLocalUserAStoragePeer = false;
    
    /**
     * Listeners are called in the order they were added. There is no removal, and a listener added
     * twice is called twice.
     */
    private List listeners = new ArrayList();
    
    /**
     * Leaves da unset, so getDataAccess fetches it from ds on first use. start() is not called
     * here.
     */
    public UserServices(DataServices ds) {
        this.ds = ds;
    } // end constructor

    public UserServices(DataServices ds, boolean start) {
        this.ds = ds;
        this.da = ds.getDataAccess();
        if (start) {
            start();
        }
    } // end constructor

    /**
     * ds stays null here, so getDataAccess depends on the da passed in not being null.
     */
    public UserServices(DataAccess da, boolean start) {
        this.da = da;
        if (start) {
            start();
        }
    } // end constructor

    /**
     * Starts services used by User.
     */
    public void start() {
        // Makes start() run only once per instance; a second run would register another dispatcher
        // and forward every event twice.
        if (running) {
            return;
        }

        DataAccess da = getDataAccess();
        // The local user is looked up by the id held in the com.caltavel.user.id setting.
        localUser = da.select().user(Env.get("com.caltavel.user.id"));
        LOG.debug("LOCAL USER: " + localUser + " : " + Env.get("com.caltavel.user.id"));

        getDataAccess().addDataAccessListener(new UserEventDispatcher());

        // services running.
        running = true;
    } // end start

    /**
     * Lazily takes the DataAccess from ds when none was supplied, and keeps it after that.
     */
    private DataAccess getDataAccess() {
        if (da == null) {
            da = ds.getDataAccess();
        }
        return da;
    } // end getDataAccess

    public boolean isLocalUserAStoragePeer() {
        return isLocalUserAStoragePeer;
    } // end isLocalUserAStoragePeer

    public void setIsLocalUserAStoragePeer(boolean isLocalUserAStoragePeer) {
        this.isLocalUserAStoragePeer = isLocalUserAStoragePeer;
    } // end setIsLocalUserAStoragePeer

    /**
     * Returns the user object for the local user.
     *
     * @return UserObject the user object
     */
    public User getLocalUser() {
        return localUser;
    }

    public Concept getHomeConceptFor(Person p) {
        return getDataAccess().select().concept(p, p.getHomeID());
    }
    /**
     * Returns true if the given String is the id of the user currently logged
     * in to Caltavel. Otherwise, return false.
     *
     * @param uid
     *            the internal id or public if (email address) of the user.
     * @return boolean true if user id represents the local user; otherwise,
     *         false.
     */
    public boolean isLocalUser(String uid) {
        // The internal id is tried first, then the public id (email address). A null uid gives
        // false.
        if (this.localUser.getID().equals(uid)) {
            return true;
        } else if (this.localUser.getPublicID().equals(uid)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true if the given user id is unknown or belongs to a non Caltavel
     * user. Otherwise, return false.
     *
     * @param id
     *            the internal id or public if (email address) of the user.
     * @return boolean true if user id represents a non Caltavel user; otherwise,
     *         false.
     */

    public boolean isNonCaltavelUser(String id) {
        // An id not found in the store counts as non-Caltavel, so isCaltavelUser is true only for
        // stored users whose type is not NON_CALTAVEL_PERSON.
        User user = getUser(id);
        if (user == null) {
            return true;
        } else {
            return user.getType().equals("NON_CALTAVEL_PERSON");
        } // end else
    } // end isNonCaltavelUser

    /**
     * Returns true if the given user id is a known Caltavel user. Otherwise,
     * return false.
     *
     * @param id
     *            the internal id or public if (email address) of the user.
     * @return boolean true if user id represents CALTAVEL user; otherwise, false.
     */

    public boolean isCaltavelUser(String id) {
        return !isNonCaltavelUser(id);
    } // end isCaltavelUser

    public User getUser(String id) {
        return getDataAccess().select().user(id);
    } // end getUser

    /**
     * Returns true if the data store holds a user with the given id.
     *
     * @param id
     *            the id of the user
     * @return boolean true if the user is known locally; otherwise, false.
     */

    public boolean hasLocalReferenceForUser(String id) {
        return (getUser(id) != null);
    } // end hasLocalReferenceForUser

    /**
     * Returns true if the user has one or more buddies.
     *
     * @return boolean true if the user has one or more buddies; otherwise,
     *         false.
     */

    public boolean hasBuddies() {
        return !getDataAccess().select().query(Person.class, "isBuddy==true").isEmpty();
    } // end hasBuddies

    /**
     * Returns true if the given user id represents one of the local user's
     * buddies. Otherwise, return false.
     *
     * @param userid
     *            the internal id or public if (email address) of the user.
     * @return boolean true if user id represents a buddy; otherwise,
     *         false.
     */

    public boolean isBuddy(String userid) {
        User user = getUser(userid);
        // A stored User that is not a Person never counts as a buddy.
        if (user != null && user instanceof Person) {
            return ((Person) user).isBuddy();
        } else {
            return false;
        }
    } // end isBuddy

    /**
     * Returns a list of all users in the database.
     *
     * @return List the database users.
     */

    public List getAllUsers() {
        DataAccess da = getDataAccess();
        // Persons without a public id are left out.
        return da.select().query(Person.class, "getPublicID() != null");
    }

    public List getAllNonCaltavelUsers() {
        DataAccess da = getDataAccess();

        return da
                .select()
                .query(Person.class,
                        "getPublicID() != null && getType( ).equals( \"NON_CALTAVEL_PERSON\" ) && isBuddy==true");
    }

    /**
     * Returns the buddies of the local user, without the local user itself.
     *
     * @return List the buddies.
     */
    public List getAllBuddies() {
        DataAccess da = getDataAccess();
        // The local user's id is spliced into the filter as a quoted literal, so this needs
        // start() to have run.
        return da.select()
                .query(Person.class,
                        "getPublicID() != null && isBuddy==true && !getID().equals(\"" + getLocalUser().getID()
                                + "\")");
    } // end getAllBuddies

    public void addNewUser(User newUser) {
        if (newUser != null) {
            getDataAccess().insert().user(newUser);
        } // end if
    } // end addNewUser

    public void removeUser(String userid) {
    } // end removeUser

    /**
     * Returns true if the given email address belongs to a registered Caltavel
     * user, otherwise return false.
     *
     * @param email
     *            the email address of the user.
     * @return boolean true if the email address represents a registered Caltavel user;
     *         otherwise, false.
     */

    public boolean isRegisteredCaltavelUser(String email) {
        // Any failure to load account information is reported as not registered.
        return getAccountInformationForEmailFromServer(email) != null;
    } // end isRegisteredCaltavelUser

    /**
     * On success this returns the shared acctService itself, not a copy, so a later lookup changes
     * what the caller holds. It returns null on failure.
     */
    public AccountService getAccountInformationForEmailFromServer(String email) {
        if (acctService == null) {
            acctService = new AccountService();
        }
        Exception result = acctService.loadAccountInformation(AccountService.DEFAULT_ACCOUNT_URL_STRING + "?email="
                + email);
        if (result == null) {
            return acctService;
        }
        return null;
    }

    public User createUserUsingInformationFromAccountService(String id) {
        if (acctService == null) {
            acctService = new AccountService();
        }
        // The id is reformatted for the request, and the new user's id is reformatted again with
        // the id template. The user is not stored; callers use addNewUser for that.
        Exception result = acctService.loadAccountInformation(AccountService.DEFAULT_ACCOUNT_URL_STRING + "?id="
                + Utilities.formatCaltavelIDForAccountInformationRequest(id));
        if (result == null) {
            User user = UserFactory.createPerson(acctService.getAccountName(), acctService.getAccountEmail());
            user.setID(Utilities.formatStringUsingCaltavelIDTemplate(id));
            LOG.info("New User: " + user);
            return user;
        } else {
            return null;
        }
    }
    
    /**
     * Adds a Data Access event listener.
     *
     * @param listener the listener to add.
     */
    public void addUserEventListener(DataAccessEventListener listener) {
        listeners.add(listener);
    } // end addUserEventListener

    /**
     * This class processes all events dispatched from the DataAccess mechanisms.
     * 
     */
    private class UserEventDispatcher implements DataAccessEventListener {

        /**
         * Only event types 312, 324 and 603 are passed on; every other event is dropped here.
         */
        public void dataAccessCallback(DataAccessEvent dae) {
            int eventType = dae.getType();
            // Only user related events are forwarded.
            switch (eventType) {
            case DataAccessConstants.CHANGE_NAME:
                notifiy(dae);
                break;
            case DataAccessConstants.CHANGE_PUBLIC_ID:
                notifiy(dae);
                break;
            case DataAccessConstants.INSERT_USER:
                notifiy(dae);
                break;
            default:
                break;
            } // end switch
        } // end dataAccessCallback

        /**
         * Runs on the thread that delivered the event. An exception from one listener stops the
         * listeners after it.
         */
        public void notifiy(DataAccessEvent dae) {
            for (int i = 0; i < listeners.size(); i++) {
                DataAccessEventListener listener = (DataAccessEventListener)listeners.get(i);
                listener.dataAccessCallback(dae);
            }
        }// end notifiy

    } // end UserEventDispatcher
} // end UserServices

/*
 * Reads and edits user profile fields held in the data store, on top of NamingService. Each
 * attribute call resolves the id to a Person with lookupPerson and reads the one field chosen by
 * the NAME, EMAIL or TYPE key, and getAttributes bundles the three. Failures are caught and
 * swallowed, so callers get empty strings or arrays rather than exceptions.
 */
package com.caltavel.components;

import com.caltavel.components.naming.NamingService;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.user.Name;
import com.caltavel.user.Person;
import com.caltavel.user.User;
import com.caltavel.util.Env;
import com.caltavel.util.PropertyList;

import java.io.File;
import java.util.List;

import javax.security.auth.callback.CallbackHandler;

/**
 * This class is a Component that is used to access user profiles. The
 * data associated with user profiles is stored in the Caltavel database.
 *
 *
 */

public class UsersProfiles extends NamingService {
        // Keys that are used to access user profile attributes.
        public static final String NAME = "name";
        public static final String EMAIL = "email";
        public static final String TYPE = "type";

        private DataAccess da;

        public UsersProfiles(DataAccess da) {
                this(da, null);
        }

        public UsersProfiles(DataAccess da, CallbackHandler handler) {
                super(da, null);
                this.da = da;
        } // end constructor

        public List getUsers() {
                return da.select().query(User.class, "");
        } // end getUsers

        public String[] getAttributes(String id) {
                try {
                        // The order is fixed: index 0 is the type, 1 the name and 2 the email.
                        // Because getAttribute catches its own errors and returns "", an id that
                        // cannot be looked up gives three empty strings, not the empty array.
                        String[] attributes = new String[3];
                        attributes[0] = this.getAttribute(id, TYPE);
                        attributes[1] = this.getAttribute(id, NAME);
                        attributes[2] = this.getAttribute(id, EMAIL);
                        return attributes;
                }
                catch (Exception e) {
                }
                // Reached only when building the array itself throws.
                return new String[0];
        } // end getAttributes

        public String getAttribute(String id, String key) {
                try {
                        Person p = lookupPerson(id);
                        // Keys are compared case-sensitively with equals, and a null key throws
                        // inside the try, so the caller gets the empty string.
                        if (key.equals(NAME))
                                return p.getFormattedName();
                        else if (key.equals(EMAIL))
                                return p.getPublicID();
                        else if (key.equals(TYPE))
                                return p.getType();
                        else {
                                PropertyList dl = new PropertyList(new File(Env.get("com.caltavel.user.properties.home"), p.getID() + ".plist"));
                        }
                }
                catch (Exception e) {
                }
                // Returned for an unknown key and for any exception raised while looking up the
                // person or reading the field.
                return "";
        } // end getAttribute

        public void remove(String id) {
        } // end remove

        public void editName(String id, String first, String last) {
                try {
                        // Builds a new person name from first and last and stores it through the
                        // change API; any exception from the lookup or the store is swallowed, so
                        // the caller gets no sign of failure.
                        Person p = lookupPerson(id);
                        da.change().name( p, Name.createPersonName(first , last ) );
                }
                catch (Exception e) {
                } // end try, catch
        } // end editName
} // end UsersProfiles

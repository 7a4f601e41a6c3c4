/*
 * Reduces a data access event to the string IDs of the project, location, concept and user it
 * touched, plus the event type, for sending as a message body. The constructor chooses for each
 * event type whether the event's source or its value supplies each ID. Private setters read the
 * project from the concept's ACL location and the location from its first listed location. isValid
 * needs both a project and a location, and equals and hashCode compare only the ID subsets that
 * fit the event type. The externalized form is the superclass data, a version number, the type and
 * four UTF strings, read back in that order.
 */
package com.caltavel.message.body;

import com.caltavel.concept.Concept;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.user.User;
import com.caltavel.util.HashCodeUtility;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.log4j.Logger;

public class NonCaltavelUserBody extends AbstractBody {
    private static transient Logger LOG = Logger.getLogger(EmailBody.class);

    /**
     * Fixed body type returned by getType, separate from the event type held in the type field.
     */
    public static final int TYPE = 101;

    private static final long serialVersionUID = 1L;
    private static final long localSerialVersionUID = 1L;

    /**
     * Event type copied from the DataAccessEvent; it picks the constructor branch and the fields
     * that equals and hashCode compare.
     */
    private int type;
    /**
     * Every ID starts empty rather than null, so a branch that leaves it unset still passes the
     * length checks in isValid and can be written with writeUTF, which throws on null.
     */
    private String projectid = "";
    private String locationid = "";
    private String conceptid = "";
    private String userid = "";

    /**
     * Public no-argument constructor required by Externalizable; readExternal then fills the
     * fields.
     */
    public NonCaltavelUserBody() {}

    public NonCaltavelUserBody(DataAccessEvent e) {
        type = e.getType();

        switch(type) {
            case DataAccessConstants.ADD_RELATIONSHIP:
            case DataAccessConstants.REMOVE_RELATIONSHIP: {
                setProjectID((Concept)e.getSource());
                setLocationID((Concept)e.getSource());
            } break;
            // A remark event takes its project from the source, but its concept and location from
            // the value, the remark itself.
            case DataAccessConstants.ADD_REMARK: {
                setProjectID((Concept)e.getSource());
                setConceptID((Concept)e.getValue());
                setLocationID((Concept)e.getValue());
            } break;
            // The location is copied from the project, so when setProjectID fails both stay empty
            // and isValid returns false.
            case DataAccessConstants.ADD_USER: {
                setUserID((User)e.getValue());
                setProjectID((Concept)e.getSource());
                locationid = projectid;
            } break;
            case DataAccessConstants.CHANGE_TITLE:
            case DataAccessConstants.CHANGE_DESCRIPTION: {
                setProjectID((Concept)e.getSource());
                setLocationID((Concept)e.getSource());
            } break;
            case DataAccessConstants.ADD_ACL_USER:
            case DataAccessConstants.REMOVE_ACL_USER: {
                setUserID((User)e.getValue());
                setProjectID((Concept)e.getSource());
                setConceptID((Concept)e.getSource());
                setLocationID((Concept)e.getSource());
            } break;
            case DataAccessConstants.REMOVE_USER: {
                setUserID((User)e.getValue());
                setProjectID((Concept)e.getSource());
                locationid = projectid;
            } break;
            case DataAccessConstants.CHANGE_VISUAL_PROPERTY: {
                setProjectID((Concept)e.getSource());
                setLocationID((Concept)e.getSource());
            } break;
            // Bulk ACL events set no IDs, so all four stay empty and isValid returns false.
            case DataAccessConstants.ADD_ACL_USERS:
            case DataAccessConstants.REMOVE_ACL_USERS: {
            } break;
            // Layout events take the location from the value concept rather than from the source.
            case DataAccessConstants.CHANGE_LAYOUT:
            case DataAccessConstants.CHANGE_CHILD_LAYOUT: {
                setProjectID((Concept)e.getSource());
                setLocationID((Concept)e.getValue());
            } break;
            case DataAccessConstants.CHANGE_DOCUMENT: {
                String action = (String)e.getData();
                
                setProjectID((Concept)e.getSource());
                setConceptID((Concept)e.getSource());
                setLocationID((Concept)e.getSource());
            } break;
            // Both setters catch their own exceptions, so this catch is reached only when a cast
            // throws, for example when the value is not a Concept; the location then comes from
            // the source instead.
            default: {
                try {
                    setProjectID((Concept)e.getSource());
                    setLocationID((Concept)e.getValue());
                } catch(Exception ex) {
                    LOG.debug("This exception is not necessarily a bag thing. [" + ex.getMessage() + "]");
                    setLocationID((Concept)e.getSource());
                }
            }
        }
    }

    /**
     * Uses the ID of the first location; a null concept or an empty list is logged and leaves the
     * ID unchanged, usually empty.
     */
    private void setLocationID(Concept cpt) {
        try {
            locationid = cpt.getLocations().get(0).getID();
        } catch(Exception ex) {
            LOG.warn("Concept has no locations", ex);
        }
    }

    /**
     * The project ID is the ID of the concept returned by getLocationOfAcl; failures are logged
     * and leave the ID unchanged.
     */
    private void setProjectID(Concept cpt) {
        try {
            projectid = cpt.getLocationOfAcl().getID();
        } catch(Exception ex) {
            LOG.warn("There is no project", ex);
        }
    }

    /**
     * Unlike the two setters above, this one has no catch, so a null concept throws out of the
     * constructor.
     */
    private void setConceptID(Concept cpt) {
        conceptid = cpt.getID();
    }

    private void setUserID(User cpt) {
        userid = cpt.getID();
    }

    /**
     * For example, an ADD_ACL_USERS event leaves project and location empty, so this returns
     * false.
     */
    public boolean isValid() {
        return (projectid.length() > 0) && (locationid.length() > 0);
    }

    /**
     * The content is just the project ID, which is also what toString returns.
     */
    public String getContent() {
        return projectid;
    }

    public int getType() {
        return TYPE;
    }

    public int getEventType() {
        return type;
    }

    public String getProjectID() {
        return projectid;
    }

    public String getConceptID() {
        return conceptid;
    }

    public String getLocationID() {
        return locationid;
    }

    public String getUserID() {
        return userid;
    }


    public String toString() {
        return getContent();
    }

    public String toString2() {
        StringBuffer buffer = new StringBuffer();

        buffer.append(getClass().getName() + "[");
        buffer.append("type=" + type + "; ");
        buffer.append("projectid=" + projectid + "; ");
        buffer.append("locationid=" + locationid + "; ");
        buffer.append("conceptid=" + conceptid + "; ");
        buffer.append("userid=" + userid);

        buffer.append("]");

        return buffer.toString();
    }

    public int hashCode() {
        int result = 0;

        // ACL user events hash only project and user, the same two fields equals compares for
        // them; other events hash all four IDs.
        if((getEventType() == DataAccessConstants.ADD_ACL_USER) ||
           (getEventType() == DataAccessConstants.REMOVE_ACL_USER)) {
            result = HashCodeUtility.hashCode(result, projectid);
            result = HashCodeUtility.hashCode(result, userid);
        } else {
            result = HashCodeUtility.hashCode(result, projectid);
            result = HashCodeUtility.hashCode(result, conceptid);
            result = HashCodeUtility.hashCode(result, locationid);
            result = HashCodeUtility.hashCode(result, userid);
        }

        return result;
    }

    public boolean equals(Object obj) {
        if(obj instanceof NonCaltavelUserBody) {
            NonCaltavelUserBody body = (NonCaltavelUserBody)obj;
            boolean aclEvent = (getEventType() == DataAccessConstants.ADD_ACL_USER) || (getEventType() == DataAccessConstants.REMOVE_ACL_USER);

            // The comparison follows both event types, so that it is symmetric and agrees with
            // hashCode: an access list change (111, 211) equals only another one.
            if(aclEvent != ((body.getEventType() == DataAccessConstants.ADD_ACL_USER) || (body.getEventType() == DataAccessConstants.REMOVE_ACL_USER))) {
                return false;
            } else if(aclEvent) {
                if((body.getProjectID().equals(projectid)) &&
                   (body.getUserID().equals(userid))) {
                    return true;
                }
            } else if(((getEventType() == DataAccessConstants.ADD_RELATIONSHIP) || (getEventType() == DataAccessConstants.REMOVE_RELATIONSHIP)) &&
                      ((body.getEventType() == DataAccessConstants.ADD_RELATIONSHIP) ||
                      (body.getEventType() == DataAccessConstants.REMOVE_RELATIONSHIP))) {
                if((body.getProjectID().equals(projectid)) &&
                   (body.getLocationID().equals(locationid)) &&
                   (body.getUserID().equals(userid))) {
                    return true;
                }
            } else {
                if((body.getProjectID().equals(projectid)) &&
                   (body.getConceptID().equals(conceptid)) &&
                   (body.getLocationID().equals(locationid)) &&
                   (body.getUserID().equals(userid))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The order is superclass data, version number, event type, then project, concept, location
     * and user IDs; readExternal must read them back in exactly this order.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeLong(localSerialVersionUID);
        out.writeInt(type);
        out.writeUTF(projectid);
        out.writeUTF(conceptid);
        out.writeUTF(locationid);
        out.writeUTF(userid);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        in.readLong(); // local version number, not checked
        type = in.readInt();
        projectid= in.readUTF();
        conceptid = in.readUTF();
        locationid = in.readUTF();
        userid = in.readUTF();
    }
}

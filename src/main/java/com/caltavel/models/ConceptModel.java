/*
 * Wraps one Concept for UI observers. Setters and add/remove methods pass each edit, tagged with
 * the shared local user, to the DataAccess tools inherited from DataServicesModel.
 * dataAccessCallback receives data-access events and re-sends as ConceptUpdateEvent only those
 * that touch this concept, its nested task tree or its direct remarks. ACL methods write entries
 * either on the concept or on the concept its ACL comes from, and can push the change to enclosed
 * concepts through Inheritance. The constructor registers the model as a data-access listener by
 * default, so dispose must be called to undo it.
 */
package com.caltavel.models;

import com.caltavel.DataServices;
import com.caltavel.components.inheritance.Inheritance;
import com.caltavel.components.inheritance.InheritanceListener;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Relationship;
import com.caltavel.concept.Remark;
import com.caltavel.concept.Task;
import com.caltavel.concept.keyword.Keyword;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.dataaccess.DataAccessTool;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.dataaccess.event.DataAccessEventListener;
import com.caltavel.event.ConceptUpdateEvent;
import com.caltavel.notifications.Alarm;
import com.caltavel.notifications.Alert;
import com.caltavel.security.acl.Acl;
import com.caltavel.security.acl.AclEntry;
import com.caltavel.security.acl.AclUser;
import com.caltavel.security.acl.Permissions;
import com.caltavel.user.User;
import com.caltavel.util.FilteredNodeList;
import com.caltavel.util.UniqueNodeFilter;

import java.awt.geom.AffineTransform;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOHelper;

import org.apache.log4j.Logger;

public class ConceptModel extends DataServicesModel implements DataAccessEventListener {

    private static transient Logger LOG = Logger.getLogger(ConceptModel.class);

    /**
     * The concept this model represents. It may be null after the one-argument constructor, and
     * most getters and setters below dereference it without a check, so it must be set before they
     * are called.
     */
    private Concept concept;
    /**
     * Records the latest event handled while observers were attached; events that arrive with no
     * observers leave it unchanged.
     */
    private DataAccessEvent dataAccessEvent;


    /**
     * Constructor for a concept without a local copy.
     */
    public ConceptModel(DataServices ds) {
        // Passes a null concept, so setConcept is needed before any method that reads the concept.
        this(ds, null);
    }


    /**
     * Constructor for a concept WITH a local copy.
     */
    public ConceptModel(DataServices ds, Concept concept) {
        // Registers for data-access events by default.
        this(ds, concept, true);
    }


    public ConceptModel(DataServices ds, Concept concept, boolean registrarForDataAccessEvents) {
        super(ds);
        // When the flag is false the model never receives dataAccessCallback. shareConceptWith
        // builds its temporary model this way, which leaves nothing for dispose to unregister.
        if (registrarForDataAccessEvents) {
            getDataAccess().addDataAccessListener(this);
        }
        this.concept = concept;
    }


    public void notifyObservers(int eventType) {
        // Wraps the model's current concept, which may be null, in the event and bypasses any
        // locality check.
        notifyObservers(new ConceptUpdateEvent(this, getConcept(), eventType));
    }


    /**
     * SELECT_NODE skips the locality check. Every other type reaches observers only when c belongs to
     * this model's concept.
     */
    public void notifyObservers(Concept c, int eventType) {
        if (eventType == DataAccessConstants.SELECT_NODE) {
            notifyObservers(new ConceptUpdateEvent(this, c, eventType));
        } else {

            // verify that the event concept is this concept or
            // a task/subtask of this concept...
            if (isEventConceptLocal(c)) {
                notifyObservers(new ConceptUpdateEvent(this, c, eventType));
            }
        }
    }


    protected boolean isEventConceptLocal(Concept c) {
        // True when c equals the model's concept, appears anywhere in its nested task tree, or is
        // one of its direct remarks. Remarks of subtasks are not searched. A null model concept
        // always yields false.
        if (getConcept() != null
            && (getConcept().equals(c) || isEventConceptInTaskTree(c) || getConcept().getRemarks().contains(c)))

        {
            return true;
        }
        return false;
    }


    public Concept getLocationOfTaskInConcept(Task task) {
        // Returns the concept whose task list directly holds task, searching depth first from the
        // model's concept, or null when the task is not found.
        return locationOfTaskInConcept(task, getConcept());
    }


    protected boolean isEventConceptInTaskTree(Concept c) {
        // Starts the recursive search at the direct tasks of the model's concept; the caller has
        // already checked that concept for null.
        return isConceptInTaskList(c, getConcept().getTasks().getConcepts());
    }


    /**
     * Depth-first search: each task is compared with c before its own subtasks are searched, and a
     * match ends the loop at every level. Example: with tasks [A, B] and A holding A1, searching
     * for A1 compares A, recurses into [A1] and returns true before B is visited.
     */
    protected boolean isConceptInTaskList(Concept c, List tasks) {
        boolean result = false;
        int size = tasks.size();
        for (int i = 0; i < size; i++) {
            Concept concept = (Concept) tasks.get(i);
            if (c.equals(concept)) {
                result = true;
                break;
            }

            List tList = concept.getTasks().getConcepts();
            // Recursion goes down only into tasks that have tasks of their own.
            if (tList.size() > 0) {
                if (isConceptInTaskList(c, tList)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }


    /**
     * Returns concept itself as soon as one of its direct tasks equals task. Otherwise it returns
     * the first non-null location found beneath one of those tasks, each used in turn as the next
     * concept, and null when nothing matches.
     */
    protected Concept locationOfTaskInConcept(Task task, Concept concept) {
        Concept location = null;
        int size = concept.getTasks().size();
        System.out.println("SIZE = " + size);
        for (int i = 0; i < size; i++) {
            Task t = (Task) concept.getTasks().get(i);

            System.out.println("tid=" + t.getID() + ", taskid=" + task.getID() + ", conceptid=" + concept.getID());

            if (t.equals(task)) {
                location = concept;
                if (location != null) {
                    System.out.println("LOCATION A = " + location.getDescription() + ", " + location.getID());
                }
                break;
            } else {
                location = locationOfTaskInConcept(task, t);
                if (location != null) {
                    System.out.println("LOCATION B = " + location.getDescription() + ", " + location.getID());
                    break;
                }
            }
        }

        return location;
    }


    // DataAccessEventListener interface
    @Override
    public void dataAccessCallback(DataAccessEvent dae) {

        // Don't bother doing anything if there are no listeners.
        if (!hasObservers()) {
            return;
        }

        // From here the event type decides which object is reported (the source or the value) and
        // how locality is tested.
        dataAccessEvent = dae;
        Concept c = null;
        Object source = dae.getSource();
        int type = dae.getType();

        if (type == DataAccessConstants.ADD_CHILD) {
            // For ADD_CHILD the added concept is the event value, and it goes through the locality
            // check in notifyObservers(Concept, int).
            c = (Concept) dae.getValue();
            notifyObservers(c, type);
        } else if (type == DataAccessConstants.REMOVE_CHILD) {
            c = (Concept) dae.getValue();
            // Here locality is judged by whether the model's concept appears in the removed
            // value's locations, not by the task-tree search. A null value sends nothing.
            if (c != null && c.getLocations().contains(getConcept())) {
                notifyObservers(new ConceptUpdateEvent(this, c, type));
            }

        } else if (type == DataAccessConstants.ADD_RELATIONSHIP || type == DataAccessConstants.ADD_REMARK || type == DataAccessConstants.ADD_DOCUMENT)
        {
            // Check to see if the added concept is this concept or a locally
            // stored subtask.
            Concept local = getConcept();
            // The test is on the source, the concept that changed, and observers receive the
            // value, the added relationship, remark or document. When the source equals the local
            // concept, short-circuiting skips the cast to Concept.
            if (local != null && (local.equals(source) || isEventConceptLocal((Concept) source))) {
                c = (Concept) dae.getValue();
                notifyObservers(new ConceptUpdateEvent(this, c, type));
            }

        } else if (type == DataAccessConstants.REMOVE_RELATIONSHIP || type == DataAccessConstants.REMOVE_REMARK || type == DataAccessConstants.REMOVE_DOCUMENT) {
            // Check to see if the source concept is this concept or a locally
            // stored subtask.
            Concept local = getConcept();
            // Same test as the add branch; observers receive the removed value.
            if (local != null && (local.equals(source) || isEventConceptLocal((Concept) source))) {
                c = (Concept) dae.getValue();

                notifyObservers(new ConceptUpdateEvent(this, c, type));
            }

        } else if (type == DataAccessConstants.CHANGE_VISUAL_PROPERTY) {
            // Visual-property changes requested by the local user are not sent back to it. Changes
            // from other users reach observers with the source concept as subject, through the
            // locality check.
            if (!dae.getRequester().equals(getLocalUser())) {
                c = (Concept) source;
                notifyObservers(c, type);
            }
        } else if (type == DataAccessConstants.CHANGE_CHILD_LAYOUT) {
            c = (Concept) dae.getValue();
            // Child layout changes always reach observers, with no locality check. The extra flag
            // tells whether the local user requested the change.
            notifyObservers(new ConceptUpdateEvent(this, c, type, dae.getRequester().equals(getLocalUser())));

        } else if (type == 911) {
            // Type 911 is re-sent with the model's own concept and no locality check.
            notifyObservers(type);

        } else if (source instanceof Concept) {
            // Check to see if the event is related to this concept or a locally
            // stored subtask.
            c = (Concept) source;
            // All other types reach observers only through the locality check. Events whose source
            // is not a Concept fall through every branch and are ignored.
            notifyObservers(c, type);
        }
    }


    public void setConcept(Concept concept) {
        // Swaps the wrapped concept without unregistering the model or notifying observers.
        this.concept = concept;
    }


    public Concept getConcept() {
        return concept;
    }


    public String getVisualProperty(String key) {
        // Delegates to the wrapped concept, so a null concept throws NullPointerException; the
        // same holds for getVisualProperties.
        return getConcept().getVisualProperty(key);
    }


    public Map getVisualProperties() {
        return getConcept().getVisualProperties();
    }


    public boolean hasPermission(int permission) {
        return hasPermission(getConcept(), permission);
    }


    public boolean hasPermission(Concept concept, int permission) {
        // A null concept yields false rather than throwing. The check uses the local user's ID.
        if (concept != null) {
            return concept.checkPermission(getLocalUser().getID(), permission);
        } else {
            return false;
        }
    }


    public boolean isOwner() {
        return isOwner(getConcept());
    }


    public boolean isOwner(Concept concept) {
        // Unlike hasPermission, there is no null check, so concept must be non-null.
        return concept.isOwner(getLocalUser().getID());
    }


    public boolean canAddUsersTo(Concept concept) {
        return true;
    }


    /**
     * Many times you have a concept with a local copy, but the local copy is a
     * subtask of the concept you really want to check. Check to see if this
     * concept is a subtask of the concept given as a parameter.
     * 
     * @return true if this concept is a subtask of the given concept.
     **/
    public boolean isAncestorOf(Concept c) {
        // Collects the location list of c through FilteredNodeList, with UniqueNodeFilter dropping
        // repeats, and reports whether the model's concept is in it.
        FilteredNodeList filteredList = new FilteredNodeList(true);
        filteredList.setListsToFilter(new int[] { FilteredNodeList.LOCATION_LIST_ID });
        filteredList.addFilter(new UniqueNodeFilter());
        filteredList.createList(c);

        return filteredList.getList().contains(getConcept());

    }


    public boolean isDescendentOf(Concept c) {
        // Mirror of isAncestorOf: the list is built from the model's concept and searched for c.
        FilteredNodeList filteredList = new FilteredNodeList(true);
        filteredList.setListsToFilter(new int[] { FilteredNodeList.LOCATION_LIST_ID });
        filteredList.addFilter(new UniqueNodeFilter());
        filteredList.createList(getConcept());

        return filteredList.getList().contains(c);
    }


    public boolean isPublic() {
        return getConcept().isPublic();
    }


    public boolean canModify(String pid) {
        return concept.canModify(pid);
    }


    public void updateUser(User user, boolean applyToEnclosed, boolean applyToSharedOnly) {
        // Re-applies the user's current permissions from the concept's ACL. This rewrites the
        // entry through addUser and can push it to enclosed concepts.
        addUser(user, getConcept().getAcl().getPermissions(user.getID()), applyToEnclosed, applyToSharedOnly);
    }


    public void addUser(User user, Permissions permissions) {
        // Defaults: push to enclosed concepts, and not only to shared ones.
        addUser(user, permissions, true, false);
    }


    public void addUser(User user, Permissions permissions, boolean applyToEnclosed, boolean applyToSharedOnly) {
        LOG.debug("hasAcl: " + getConcept().hasAcl() + " locationOfAcl:" + getConcept().getLocationOfAcl().getTitle());
        // If the concept's own ACL already has an entry for the user, it is updated there.
        // Otherwise the entry is added on the concept returned by getLocationOfAcl, and
        // inheritance starts from that same concept.
        if (getConcept().getAcl().hasEntry(user.getID())) {
            // allow the entry to be updated based on full control.
            add().user(getLocalUser(), getConcept(), user, permissions);
            if (applyToEnclosed) {
                applyAclInheritance(DataAccessConstants.ADD_USER, getConcept(), user, permissions, applyToSharedOnly);
            }
        } else {
            add().user(getLocalUser(), getConcept().getLocationOfAcl(), user, permissions);
            if (applyToEnclosed) {
                applyAclInheritance(DataAccessConstants.ADD_USER, getConcept().getLocationOfAcl(), user, permissions, applyToSharedOnly);
            }
        }
    }


    public void removeUser(User user) {
        // Defaults: push to enclosed concepts, and not only to shared ones.
        removeUser(user, true, false);
    }


    public void removeUser(User user, boolean applyToEnclosed, boolean applyToSharedOnly) {
        LOG.info("Remove User - [name=" + user.getFormattedName() + ", applyToEnclosed=" + applyToEnclosed + ", applyToSharedOnly=" + applyToSharedOnly
            + "]");

        // The user is removed from the concept itself, while inheritance starts from
        // getLocationOfAcl, which can be a different concept.
        remove().user(getLocalUser(), getConcept(), user);
        if (applyToEnclosed) {
            applyAclInheritance(DataAccessConstants.REMOVE_USER, getConcept().getLocationOfAcl(), user, null, applyToSharedOnly);
        }
    }


    public void setUserPermissions(User user, Permissions permissions) {
        // Defaults: no push to enclosed concepts. The shared-only flag only matters when
        // applyToEnclosed is true.
        setUserPermissions(user, permissions, false, true);
    }


    public void setUserPermissions(User user, Permissions permissions, boolean applyToEnclosed, boolean applyToSharedOnly) {
        LOG.info("Set user permissions - [name=" + user.getFormattedName() + ", applyToEnclosed=" + applyToEnclosed + ", applyToSharedOnly="
            + applyToSharedOnly + "]");

        // Permissions change on the concept itself, while inheritance starts from
        // getLocationOfAcl.
        change().permissions(getLocalUser(), getConcept(), user, permissions);
        if (applyToEnclosed) {
            applyAclInheritance(DataAccessConstants.CHANGE_PERMISSIONS, getConcept().getLocationOfAcl(), user, permissions, applyToSharedOnly);
        }
    }


    public void setTitle(String title) {
        // Like the description, date, path and priority-level setters below, this writes, and so
        // raises a change, only when the value differs from the current one.
        if (!concept.getTitle().equals(title)) {
            change().title(getLocalUser(), getConcept(), title);
        }
    }


    public void setDescription(String description) {
        if (!concept.getDescription().equals(description)) {
            change().description(getLocalUser(), getConcept(), description);
        }
    }


    public void setLastViewDate(long date) {
        // Always writes, with no comparison against the current value.
        change().lastViewedDate(getLocalUser(), getConcept(), date);
    }


    public void setStartDate(long date) {
        if (concept.getStartDate() != date) {
            change().startDate(getLocalUser(), getConcept(), date);
        }
    }


    public void setDueDate(long date) {
        if (concept.getDueDate() != date) {
            change().dueDate(getLocalUser(), getConcept(), date);
        }
    }


    public void setCompletionDate(long date) {
        if (concept.getCompletionDate() != date) {
            change().completionDate(getLocalUser(), getConcept(), date);
        }
    }


    public void setDocumentPath(String path) {
        if (!concept.getDocumentPath().equals(path)) {
            change().documentPath(getLocalUser(), getConcept(), path);
        }
    }


    public void setPriorityLevel(int level) {
        if (concept.getPriorityLevel() != level) {
            change().priority(getLocalUser(), getConcept(), level);
        }
    }


    public void setPriorityLow() {
        // Writes priority 0 unconditionally. Medium and high pass 1 and 2 the same way, unlike
        // setPriorityLevel.
        change().priority(getLocalUser(), getConcept(), 0);
    }


    public void setPriorityMedium() {
        change().priority(getLocalUser(), getConcept(), 1);
    }


    public void setPriorityHigh() {
        change().priority(getLocalUser(), getConcept(), 2);
    }


    public void setIsRecurrence(boolean isRecurring) {
        change().isRecurring(getLocalUser(), getConcept(), isRecurring);
    }


    public void setTransform(AffineTransform transform) {
        change().layout(getLocalUser(), getConcept(), transform);
    }


    public void translate(double x, double y) {
        // Edits the layout in its own transaction under the shared transactionLock, so it cannot
        // interleave with other begin/commit pairs that hold that lock. makeDirty marks the matrix
        // field changed so that JDO stores the in-place translation. Observers are notified
        // directly after the lock is released, not through a data-access event.
        synchronized (DataAccessTool.transactionLock) {
            getDataAccess().getTransaction().begin();
            JDOHelper.makeDirty(getConcept().getLayout(), "matrix");
            getConcept().getLayout().translate(x, y);
            getDataAccess().getTransaction().commit();
        }
        notifyObservers(DataAccessConstants.CHANGE_LAYOUT);
    }


    public void scaleAboutPoint(double scale, double x, double y) {
        // Same transaction and notification pattern as translate, with the layout scaled about (x,
        // y).
        synchronized (DataAccessTool.transactionLock) {
            getDataAccess().getTransaction().begin();
            JDOHelper.makeDirty(getConcept().getLayout(), "matrix");
            getConcept().getLayout().scaleAboutPoint(scale, x, y);
            getDataAccess().getTransaction().commit();
        }
        notifyObservers(DataAccessConstants.CHANGE_LAYOUT);
    }


    public void setOwner(User user) {
        change().owner(getLocalUser(), getConcept(), user);
    }


    public void setBounds(String bounds) {
        // Stored as the visual property named bounds.
        setVisualProperty("bounds", bounds);
    }


    public void setVisualProperty(String key, String value) {
        change().visualProperty(getLocalUser(), getConcept(), key, value);
    }


    public void setLastAccessedByConcept(Concept location) {
        // Runs in its own locked transaction and sends no notification.
        synchronized (DataAccessTool.transactionLock) {
            getDataAccess().getTransaction().begin();
            getConcept().getLocations().setLastAccessed(location);
            getDataAccess().getTransaction().commit();
        }
    }


    public void addSearchKeyword(Keyword keyword) {
        throw new UnsupportedOperationException("Not implemented at this time.");
    }


    public void addTask(Task task) {
        add().task(getLocalUser(), getConcept(), task);

        // When the concept has type 1005 and is public, the new task gets an ACL entry for each
        // principal in the concept's ACL, with that principal's permissions. Each principal ID is
        // looked up as a user.
        if (getConcept().getType() == 1005 && getConcept().isPublic()) {
            // Add ACL entries for task.
            Acl acl = getConcept().getAcl();
            if (acl != null) {

                String[] principals = acl.getPrincipalIDs();

				User user = null;
				Permissions permissions = null;

				for (int i = 0; i < principals.length; i++) {

					user = getDataAccess().select().user(principals[i]);
					permissions = acl.getPermissions(principals[i]);
					getDataAccess().add().user(getLocalUser(), task, user, permissions);
				}
			}

        }
    }


    public void addRemark(Remark remark) {
        add().remark(getLocalUser(), getConcept(), remark);
    }


    public void addAlert(Alert alert) {
        add().alert(getLocalUser(), getConcept(), alert);
    }


    public void addAlarm(Alarm alarm) {
        add().alarm(getLocalUser(), getConcept(), alarm);
    }


    public void addRelationship(Relationship r) {
        // A relationship that is not yet stored is inserted and then added. A stored one already
        // in this concept's list causes an early return. A stored one not in the list is only
        // added.
        if (!isPersistent(r)) {
            insert().relationship(getLocalUser(), r);
        } else if (getConcept().getRelationships().contains(r)) {
            System.out.println("Relationship already exists this concept.");
            return;
        }
        add().relationship(getLocalUser(), getConcept(), r);
    }


    public boolean removeRelationship(Relationship r) {
        // Returns true whatever the removal does.
        remove().relationship(getLocalUser(), r);
        return true;
    }


    public void removeSearchKeyword(Keyword keyword) {
        throw new UnsupportedOperationException("Not implemented at this time.");
    }


    public void removeConcept() {
        throw new UnsupportedOperationException("Not implemented at this time.");
    }


    public boolean removeConcept(Concept c) {
        boolean result = true;
        // Compared by reference. The model's own concept is not removed here, yet true is
        // returned. Types other than 1005 (cast to Task) and 1006 (cast to Remark) also return
        // true without any removal.
        if (c == getConcept()) {
            return result;
        }
        if (c.getType() == 1005) {
            result = removeTask((Task) c);
        } else if (c.getType() == 1006) {
            result = removeRemark((Remark) c);
        }
        return result;
    }


    public boolean removeTask(Task task) {
        remove().task(getLocalUser(), getConcept(), task);
        return true;
    }


    public boolean removeRemark(Remark remark) {
        remove().remark(getLocalUser(), getConcept(), remark);
        return true;
    }


    public void removeAllUsersFromAcl() {
        LOG.info("Remove all users from acl.");

        Acl acl = getConcept().getAcl();
        if (acl != null) {
            // The owner's entry is kept. User principals go through removeUser without
            // inheritance, and other principals are removed by ID from the concept.
            String ownersid = getConcept().getAcl().getOwner().getID();
            AclEntry[] entries = acl.getEntries();
            for (int i = 0; i < entries.length; i++) {
                AclEntry entry = entries[i];
                if (!entry.getPrincipal().getID().equals(ownersid)) {
                    if (entry.getPrincipal() instanceof AclUser) {
                        User user = ((AclUser) entry.getPrincipal()).getUser();
                        removeUser(user, false, false);
                    } else {
                        getDataAccess().remove().principal(getLocalUser(), getConcept(), entry.getPrincipal().getID());
                    }
                }
            }
        }
    }


    public void removeLocalUserFromAcl() {
        // Removes the local user only from the concept's own ACL, without inheritance.
        removeUser(getLocalUser(), false, false);
    }


    public void removeAlert(Alert alert) {
        remove().alert(getLocalUser(), getConcept(), alert);
    }


    public void removeAlarm(Alarm alarm) {
        remove().alarm(getLocalUser(), getConcept(), alarm);
    }


    protected boolean isPersistent(Concept concept) {
        // A concept counts as stored when selecting it by ID finds something.
        return select().concept(concept.getID()) != null;
    }


    public void shareConceptWith(Concept project, boolean applyToEnclosed, boolean applyToSharedOnly) {
        // Defaults to copying users from the given concept into this one.
        shareConceptWith(project, applyToEnclosed, applyToSharedOnly, false);
    }


    public void shareConceptWith(Concept shareConcept, boolean applyToEnclosed, boolean applyToSharedOnly, boolean reverseShare) {
        Concept getUsersFrom = null;
        Concept addUsersTo = null;
        ConceptModel model = null;

        // copy all users and their permissions from 'shareConcept' to 'this',
        // or from 'this' to 'shareConcept' when reverseShare is set
        if (reverseShare == false) {
            getUsersFrom = shareConcept;
            addUsersTo = getConcept();
            model = this;
        } else {
            getUsersFrom = getConcept();
            addUsersTo = shareConcept;
            // The target concept gets a temporary model that is not registered for events, so
            // addUser writes to that concept's ACL.
            model = new ConceptModel(getDataServices(), addUsersTo, false);
        }

        AclEntry entries[] = getUsersFrom.getAcl().getEntries();
        LOG.debug("entries = " + entries.length);
        User user = null;
        Permissions p = null;
        for (int i = 0; i < entries.length; i++) {
            AclEntry entry = entries[i];
            LOG.debug("add entry = " + entry);
            // Each entry's principal is cast to AclUser, so a non-user principal throws
            // ClassCastException. The local user's entry is skipped.
            user = ((AclUser) entry.getPrincipal()).getUser();
            // Don't add user if it is the local user.
            if (!user.equals(getLocalUser())) {
                p = entry.getPermissions();
                model.addUser(user, p, applyToEnclosed, applyToSharedOnly);
            }
        }

        // After copying, one SHARE_CONCEPT event is fired through the target model's DataAccess,
        // with the target concept as source and the donor concept as value.
        model.getDataAccess().fireDataAccessEvent(
            new DataAccessEvent(model.getDataAccess(), model.getLocalUser(), model.getConcept(), DataAccessConstants.SHARE_CONCEPT, getUsersFrom, null,
                false));
    }


    public void unshareConceptWith(Concept project, boolean applyToEnclosed, boolean applyToSharedOnly) {
        // Removes from this concept every user listed in project's ACL except project's owner,
        // then fires UNSHARE_CONCEPT with project as the value.
        String ownersid = project.getAcl().getOwner().getID();
        AclEntry[] entries = project.getAcl().getEntries();
        for (int i = 0; i < entries.length; i++) {
            AclEntry entry = entries[i];
            if (!entry.getPrincipal().getID().equals(ownersid)) {
                User user = ((AclUser) entry.getPrincipal()).getUser();
                removeUser(user, applyToEnclosed, applyToSharedOnly);
            }
        }

        getDataAccess().fireDataAccessEvent(
            new DataAccessEvent(getDataAccess(), getLocalUser(), getConcept(), DataAccessConstants.UNSHARE_CONCEPT, project, null, false));
    }


    protected void applyAclInheritance(int type, Concept conceptToApplyInheritanceTo, User user, Permissions permissions, boolean applyToSharedOnly) {
        // Each call builds a fresh Inheritance whose listener approves every concept and type.
        // Which concepts are reached is decided by Inheritance.applyTo, limited to shared ones
        // when applyToSharedOnly is true.
        Inheritance aclInheritance = new Inheritance(new ProjectInheritanceRequestListener());
        aclInheritance.applyToSharedOnly(applyToSharedOnly);
        aclInheritance.applyTo(type, getDataAccess(), getLocalUser(), conceptToApplyInheritanceTo, user, permissions);
    }

    /**
     * Answers YES for every concept and type.
     */
    protected static class ProjectInheritanceRequestListener implements InheritanceListener {
        public int applyAclChangeTo(Concept concept, int type) {
            return Inheritance.YES;
        }
    }

    public void dispose() {
        // Undoes the registration made by the constructor. For models built with registration off,
        // there is nothing to remove.
        getDataAccess().removeDataAccessListener(this);
    }
}

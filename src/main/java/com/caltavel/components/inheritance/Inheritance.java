/*
 * Spreads an ACL change made on one concept to the concepts listed beneath it. applyTo builds the
 * list with a FilteredNodeList guarded by PublicUniqueNodeFilter, then, for add-user, remove-user
 * and change-permissions events, asks the InheritanceListener about each eligible concept and
 * repeats the change through DataAccess when it agrees. The answers YES_TO_ALL and CANCEL set
 * flags that hold until reset, so reset must be called before each new pass. A read-only call asks
 * the same questions and logs the same lines without changing anything.
 */
package com.caltavel.components.inheritance;

import com.caltavel.concept.Concept;
import com.caltavel.concept.Project;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.security.acl.Permissions;
import com.caltavel.user.User;
import com.caltavel.util.DataUtilities;
import com.caltavel.util.FilteredNodeList;
import com.caltavel.util.UniqueNodeFilter;
import com.caltavel.util.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class Inheritance {
    private static transient Logger LOG = Logger.getLogger(Inheritance.class);

    /**
     * Marks that no event is being processed; isProcessingEvent compares against it.
     */
    private static final int NO_EVENT_TYPE = -1;
    /**
     * Answers an InheritanceListener returns from applyAclChangeTo; userConfirmed turns each one
     * into a decision.
     */
    public static final int YES = 0;
    public static final int NO = 1;
    public static final int CANCEL = 2;
    public static final int YES_TO_ALL = 3;
    
    /**
     * Rebuilt for each pass from the changed concept; its filter is the single
     * PublicUniqueNodeFilter below, which also keeps state between passes.
     */
    private FilteredNodeList filteredNodeList;
    private PublicUniqueNodeFilter publicUniqueNodeFilter;
    private InheritanceListener inheritanceListener;
    
    /**
     * Set by a YES_TO_ALL answer; once true, userConfirmed stops asking the listener.
     */
    private boolean applyToAll = false;
    /**
     * Set by a CANCEL answer; each loop breaks on it after the current concept.
     */
    private boolean cancel = false;
    private boolean readOnly = false;
    /**
     * Set at the start of applyTo and left set when it returns, so isProcessingEvent stays true
     * until reset.
     */
    private int currentProcessEventType = NO_EVENT_TYPE;
    /**
     * Used by userConfirmed only when no listener is set; with NO, such calls decline.
     */
    private int defaultConfirmationValue = NO;
    
    public Inheritance() {
        this(null);
    }
    
    public Inheritance(InheritanceListener inheritanceListener) {
        this.inheritanceListener = inheritanceListener;
        filteredNodeList = new FilteredNodeList(true);
        publicUniqueNodeFilter = new PublicUniqueNodeFilter(null);
        filteredNodeList.addFilter(publicUniqueNodeFilter);
    }
    
    public void setInheritanceListener(InheritanceListener inheritanceListener) {
        this.inheritanceListener = inheritanceListener;
    }//end setInheritanceListener
    
    /**
     * Must run between passes: it clears the list, the filter's recorded task roots and the answer
     * flags, otherwise an earlier YES_TO_ALL or CANCEL would carry into the next pass.
     */
    public void reset() {
        filteredNodeList.clear();
        publicUniqueNodeFilter.reset();
        applyToAll = false;
        cancel = false;
        readOnly = false;
        currentProcessEventType = NO_EVENT_TYPE;        
    }//end reset
    
    public void setDefaultConfirmationValue(int result) {
        defaultConfirmationValue = result;
    }//end setDefaultConfirmationValue
    
    /**
     * Returns true if an event is currently being processed; otherwise, false.
     * 
     * @return boolean true if an event is currently being processed; otherwise, false
     */
    public boolean isProcessingEvent() {
        return currentProcessEventType != NO_EVENT_TYPE;
    }//end isProcessingEvent
    
    /**
     * Sets the current event type being processed.
     * 
     * @param type the current event type being processed.
     */
    protected void setCurrentProcessEventType(int type) {
        this.currentProcessEventType = type;
    }//end setCurrentProcessEventType
    
    /**
     * Forwarded to the filter; when true, its default, only public concepts are kept.
     */
    public void applyToSharedOnly(boolean applyToSharedOnly) {
       publicUniqueNodeFilter.applyToSharedOnly(applyToSharedOnly);
    }//end applyToSharedOnly
    
    public void applyTo(DataAccessEvent e) {
        // Unpacks the event: the source must be a Concept, the value the affected User and the
        // data the Permissions, or the casts throw ClassCastException; the requester is the acting
        // user.
        applyTo(e.getType(), e.getDataAccess(), e.getRequester(), (Concept)e.getSource(), (User)e.getValue(), (Permissions)e.getData());
    }//end applyTo
    
    public void applyTo(int type, DataAccess da, User r, Concept concept, User u, Permissions p, boolean readOnly) {
        // Kept in a field so the listener is still asked and the changes still logged while the
        // add, remove and change calls are skipped; set back to false after the pass.
        this.readOnly = readOnly;
        applyTo(type, da, r, concept, u, p);
        this.readOnly = false;
    }//end applyTo
    
    public void applyTo(int type, DataAccess da, User r, Concept concept, User u, Permissions p) {
        // Without a listener no concept can be confirmed, so the pass is skipped with an error
        // log.
        if (inheritanceListener == null) {
            LOG.error("An InheritanceListener was not set and inheritance will not be applied to: [title=" + concept.getTitle() + ", type=" + concept.typeToString() + ", id=" + concept.getID() + ", user=" + u.getFormattedName() + ", permissions=" + p.toString() + "]");
            return;
        }//end if
        
        // Recorded before the type check, so even an event type that is not handled counts as
        // being processed.
        setCurrentProcessEventType(type);
        
        try {
            LOG.info("type = " + DataUtilities.typeToString(type));
            
            // Only these three event types walk the concept list; any other type does nothing past
            // this point.
            if (type == DataAccessConstants.ADD_USER ||
                    type == DataAccessConstants.REMOVE_USER ||
                    type == DataAccessConstants.CHANGE_PERMISSIONS) {
                LOG.info("Start Inheritance");
                LOG.info("concept = " + concept);
                // The filter gets the requester's id and the changed concept as its parent before
                // createList runs, so they are in place while the list is built.
                publicUniqueNodeFilter.setID(r.getID());
                publicUniqueNodeFilter.setParentConcept(concept);
                filteredNodeList.createList(concept);
                List items = filteredNodeList.getList();
                LOG.info("items size = " + items.size());
                LOG.info("Appling acl inheritance rules to the concept \"" + concept.getTitle() + "\" for " + u.getPublicID() + ".");
                // Each loop below skips the changed concept itself by equals, so only the other
                // listed concepts are offered.
                int size = items.size();
                switch (type) {
                    case DataAccessConstants.ADD_USER:
                        LOG.info("==== ADD USER ====");
                        // Every other listed concept is offered, whether or not the user already
                        // has an entry there.
                        for (int i = 0; i < size; i++) {
                            Concept n = (Concept)items.get(i);
                            if (!n.equals(concept)) {
                                if (userConfirmed(n, type)) {
                                    LOG.info("ADD USER [user=" + u.getFormattedName() + ", concept=" + getConceptText(n) + "], read-only=" + readOnly + "]");
                                    if (!readOnly) {
                                        addUser(da, r, n, u, p);
                                    }//end if
                                }//end if
                                // Checked after each offered concept, so after CANCEL nothing more
                                // is offered in this pass, while a NO answer only skips that one
                                // concept.
                                if (cancel) {
                                    break;
                                }//end if
                            }//end if
                        }//end for
                        break;
                    case DataAccessConstants.REMOVE_USER:
                        LOG.info("==== REMOVE USER ====");
                        for (int i = 0; i < size; i++) {
                            Concept n = (Concept)items.get(i);                            
                            // Only concepts where the user has an ACL entry are offered, so
                            // concepts the user was never on are neither asked about nor changed.
                            if (n.getAcl().hasEntry(u.getID()) && !n.equals(concept)) {
                                if (userConfirmed(n, type)) {
                                    LOG.info("REMOVE USER [user=" + u.getFormattedName() + ", concept=" + getConceptText(n) + "], read-only=" + readOnly + "]");
                                    if (!readOnly) {
                                        removeUser(da, r, n, u);
                                    }//end if
                                }//end if
                                if (cancel) {
                                    break;
                                }//end if
                            }//end if
                        }//end for
                        break;
                    case DataAccessConstants.CHANGE_PERMISSIONS:
                        LOG.info("==== CHANGE PERMISSIONS FOR USER ====");
                        for (int i = 0; i < size; i++) {
                            Concept n = (Concept)items.get(i);
                            // Null when the user has no entry on that concept; such concepts are
                            // not offered, so this branch never grants new access.
                            Permissions cup = n.getAcl().getPermissions(u.getID());
                            // Offered where the user has an ACL entry whose level differs or
                            // lacks the new bits.
                            if (cup != null && (cup.getPermissions() != p.getPermissions() ||
                                   !cup.hasPermission(p.getPermissions())) && !n.equals(concept)) {
                                if (userConfirmed(n, type)) {
                                    LOG.info("CHANGE PERMISSIONS FOR USER [user=" + u.getFormattedName() + ", concept=" + getConceptText(n) + ", permission=[old=" + cup + ", new=" + p + "], read-only=" + readOnly + "]");
                                    if (!readOnly) {
                                        changePermissions(da, r, n, u, p);
                                    }//end if
                                }//end if
                                if (cancel) {
                                    break;
                                }//end if
                            }//end if
                        }//end for
                        break;
                }//end switch
            }//end if
        } catch (Exception x) {
            // The caller learns that the pass stopped; the concepts after the failing one are
            // left as they were.
            throw x;
        } //end try, catch
    }//end applyTo
    
    /**
     * Protected hooks, so a subclass can replace how each inherited change is applied; the
     * requester is passed on as the acting user.
     */
    protected void addUser(DataAccess da, User requester, Concept concept, User user, Permissions p) {
        da.add().user(requester, concept, user, p);
    }//end addUser
    
    protected void removeUser(DataAccess da, User requester, Concept concept, User user) {
        da.remove().user(requester, concept, user);
    }//end removeUser
    
    protected void changePermissions(DataAccess da, User requester, Concept concept, User user, Permissions p) {
        da.change().permissions(requester, concept, user, p);
    }//end changePermissions
    
    /**
     * Example: a listener that answers YES for the first concept and YES_TO_ALL for the second
     * gets both changed, and every later concept is changed without being asked, because
     * applyToAll returns before the listener is called again.
     */
    protected boolean userConfirmed(Concept n, int type) {
        if (applyToAll) {
            return true;
        }//end if
        
        int result = defaultConfirmationValue;
        
        if (inheritanceListener != null) {
            result = inheritanceListener.applyAclChangeTo(n, type);
        }//end if
                
        // YES_TO_ALL also confirms the current concept.
        if (result == YES_TO_ALL) {
            applyToAll = true;
            return true;
        }//end if
        else if (result == CANCEL) {
            // CANCEL declines the current concept as well as ending the loop.
            cancel = true;
            return false;
        }//end if

        // Any value other than YES, YES_TO_ALL or CANCEL, NO included, declines.
        return (result == YES) ? true : false;
    }//end userConfirmed
    
    /**
     * Decides which concepts enter the inheritance list; the id starts as null and is set for each
     * pass to the requester's id.
     */
    class PublicUniqueNodeFilter extends UniqueNodeFilter {
        private Concept parent;
        private String id;
        private boolean applyToSharedOnly = true;
        /**
         * Type 1005 concepts found shared so far; a later type 1005 concept counts as shared when
         * one of its locations is in this list.
         */
        protected List sharedTaskRoots = new ArrayList();
        
        public PublicUniqueNodeFilter(String id) {
            this.id = id;
        }//end constructor
        
        public void setParentConcept(Concept parent) {
             this.parent = parent;
        }//end setParentConcept
        
        public void applyToSharedOnly(boolean applyToSharedOnly) {
            this.applyToSharedOnly = applyToSharedOnly;
        }//end applyToSharedOnly
        
        public void setID(String id) {
            this.id = id;
        }//end setID
        
        public String getID() {
            return id;
        }//end getID
        
        public Concept applyFilter(Concept c) {
            // Starts from what UniqueNodeFilter accepts; a null from it means the concept is
            // rejected.
            Concept concept = super.applyFilter(c);
            // Concepts of type 1003 are always filtered out.
            if (concept != null && concept.getType() != 1003) {
                // With applyToSharedOnly false every concept that gets this far is kept; otherwise
                // only public ones are.
                if (!applyToSharedOnly) {
                    return concept;
                }//end if
                else {
                     if (concept.isPublic()) {
                         return concept;
                     }//end if
                }//end else
            }//end if
            return null;
        }//end applyFilter
        
        /**
         * Example: with a type 1001 parent, a type 1005 source that is neither on the parent's ACL
         * nor among its children still counts as shared when one of its locations was recorded as
         * a root earlier, so the result depends on the order in which concepts are checked.
         */
        protected boolean isShared(String uid, Concept source, Concept parent) {
            // Any other pairing of parent and source types counts as shared.
            if ((parent.getType() == 1001 || parent.getType() == 1008) &&
                    (source.getType() == 1002 || source.getType() == 1006 || source.getType() == 1005)) {
                                
                // Shared when the source's ACL has an entry keyed by the parent's id, or when the
                // parent, taken as a Project, lists the source as a child.
                boolean shared = source.getAcl().hasEntry(parent.getID()) || ((Project)parent).getChildren().contains(source);
                if (shared) {
                    if (source.getType() == 1005) {
                        sharedTaskRoots.add(source);
                    } // end if
                } // end if
                else if (source.getType() == 1005 && taskHasAShareableRootTask(source)) {
                    sharedTaskRoots.add(source);
                    shared = true;
                } // end else if
                return shared;
            }//end if
            
            else {
                return true;
            }//end else
        }//end isShared
        
        protected boolean taskHasAShareableRootTask(Concept task) {
            for (int i = 0; i < task.getLocations().size(); i++) {
                Concept location = (Concept) task.getLocations().get(i);
                if (sharedTaskRoots.contains(location)) {
                    return true;
                } // end if
            } // end for
            return false;
        } // end taskHasAShareableRootTask

        public void reset() {
            super.reset();
            // Clearing the roots keeps the shared tasks of one pass from making tasks shared in
            // the next.
            sharedTaskRoots.clear();
        } // end reset
    }//end PublicUniqueNodeFilter
    
    /**
     * Used by the log lines above; the text is cut to 50 characters.
     */
    protected String getConceptText(Concept c) {
        // Concepts of type 1005 and 1006 are shown by their description.
        if (c.getType() == 1005  || c.getType() == 1006) {
            return Utilities.truncateString(c.getDescription(), 50);
        }//end if
        else {
            return Utilities.truncateString(c.getTitle(), 50);
        }//end else
    }//end getConceptText
}//end Inheritance

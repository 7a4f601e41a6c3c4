/*
 * Gives views one entry point for changing a single concept. Nearly every method forwards to the
 * ConceptModel held in model, which carries the current concept, the data services and the access
 * rules. Permission checks and the title, date, priority, transform and ACL updates are plain
 * delegations. Adding a task or remark also shares it. Opening a concept either fires a data
 * access event for a project or launches the document through ExecFactory and waits for it. The
 * model must be set, by a constructor or setModel, before any other call, because no method checks
 * it for null.
 */
package com.caltavel.controllers;

import com.caltavel.Model;
import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Document;
import com.caltavel.concept.Project;
import com.caltavel.concept.Relationship;
import com.caltavel.concept.Remark;
import com.caltavel.concept.Task;
import com.caltavel.concept.keyword.Keyword;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.exec.ExecFactory;
import com.caltavel.models.ConceptModel;
import com.caltavel.notifications.Alarm;
import com.caltavel.notifications.Alert;
import com.caltavel.security.acl.Permissions;
import com.caltavel.user.User;
import com.caltavel.util.Utilities;

import java.awt.geom.AffineTransform;
import java.io.File;
import java.net.URL;

import org.apache.log4j.Logger;

public class ConceptController extends AbstractController 
{
	private static transient Logger LOG = Logger.getLogger(ConceptController.class);
	/**
	 * Subclasses read this field directly, for example to reach its data services, rather than
	 * going through getConceptModel.
	 */
	protected ConceptModel model;
	
	public ConceptController() {}
	
	public ConceptController(ConceptModel model)
	{
		setModel(model);
	}
	
	/**
	 * Builds a controller on a new ConceptModel that shares only the given controller's data
	 * services. Its concept is null, so the source's current concept is not carried over; call
	 * setConcept before any concept-level operation.
	 */
	public ConceptController(ConceptController controller)
	{
		this(new ConceptModel(controller.model.getDataServices(), null));
	}
	
	// getters and setters
	
	public ConceptModel getConceptModel() {return model;}
	public Model getModel() {return model;}
	
	public void setModel(ConceptModel model) {this.model = model;}
	
	// access control
	
	public boolean hasPermission(int permission)
	{
		return model.hasPermission(permission);
	}
	
	public boolean isPublic()
	{
	    return getConceptModel().isPublic();
	}
	
	public boolean isOwner()
	{
		return model.isOwner();
	}
	
	public boolean isUserOnAcl(User user)
	{
	    // Looks up the user's ID in the ACL of the model's current concept. A null user throws
	    // NullPointerException.
	    return getConceptModel().getConcept().getAcl().hasEntry(user.getID());
	}
	
	public boolean canModify(User user)
	{
		return canModify(user.getID());
	}
	
	public boolean canModify(String pid)
	{
		return model.canModify(pid);
	}
	
	public boolean canModify()
	{
		// Checks modify rights for the model's local user, going through canModify(User) and so by
		// that user's ID.
		return canModify(getConceptModel().getLocalUser());
	}
	
	// update service methods
		
	public void addUser(User user, Permissions permissions, boolean applyToEnclosed, boolean applyToSharedOnly) 
	{
	    // Runs synchronously on the caller's thread. AddUserThread wraps the same model call so it
	    // can run on a separate thread.
	    model.addUser(user, permissions, applyToEnclosed, applyToSharedOnly);
	}
	/**
	 * A thread named "Add User Thread" that captures the arguments of addUser and passes them to
	 * model.addUser when started. It reads the model field at run time, not at construction.
	 */
	class AddUserThread extends Thread
	{
		User user;
	    Permissions permissions;
		boolean applyToEnclosed;
		boolean applyToSharedOnly;

	    public AddUserThread(User user, Permissions permissions, boolean applyToEnclosed, boolean applyToSharedOnly)
	    {
	    	super("Add User Thread");
	        this.user = user;
	        this.permissions = permissions;
	        this.applyToEnclosed = applyToEnclosed;
	        this.applyToSharedOnly = applyToSharedOnly;
	    }

	    public void run()
	    {
	        model.addUser(user, permissions, applyToEnclosed, applyToSharedOnly);
	    }
	}
	
	// API methods
	
	public void addRelationship(Relationship r) {model.addRelationship(r);}
	
	public boolean removeRelationship(Relationship r) {return model.removeRelationship(r);}
	
	public void setUserPermissions(User user, Permissions permissions, boolean applyToEnclosed, boolean applyToSharedOnly) 
	{
		model.setUserPermissions(user, permissions, applyToEnclosed, applyToSharedOnly);
	}
	
	public void removeUser(User user, boolean applyToEnclosed, boolean applyToSharedOnly) 
	{
		model.removeUser(user, applyToEnclosed, applyToSharedOnly);
	}
	
	public void setTitle(String title) {model.setTitle(title);}

	public void setDescription(String description) {model.setDescription(description);}
	
	public void setLastViewDate(long date) {model.setLastViewDate(date);}
	
	public void setStartDate(long date) {model.setStartDate(date);}
	
	public void setDueDate(long date) {model.setDueDate(date);}
	
	public void setCompletionDate(long date) {model.setCompletionDate(date);}
	
	public void setDocumentPath(String path) {model.setDocumentPath(path);}
	
	public void setPriorityLow() {model.setPriorityLow();}
	public void setPriorityMedium() {model.setPriorityMedium();}
	public void setPriorityLevel(int level) {model.setPriorityLevel(level);}
	public void setPriorityHigh() {model.setPriorityHigh();}
	
	public void setIsRecurrence(boolean isRecurring) {model.setIsRecurrence(isRecurring);}
	
	public void setTransform(AffineTransform transform) {model.setTransform(transform);}
	
	public void translate(double x, double y) {model.translate(x,y);}
	
	public void scaleAboutPoint(double scale, double x, double y) {model.scaleAboutPoint(scale, x, y);}
	
	public void setOwner(User user) {model.setOwner(user);}

	public void setBounds(String bounds) {model.setBounds(bounds);}
	
	public void setVisualProperty(String key, String value) {model.setVisualProperty(key, value);}
	
	public void setConcept(Concept concept) {model.setConcept(concept);}
	
	public void setLastAccessedByConcept(Concept location) {model.setLastAccessedByConcept(location);}
	
	public void addSearchKeyword(Keyword keyword) {model.addSearchKeyword(keyword);}
	
	public void addTask(Task task) 
	{
		model.addTask(task);
		// tasks and remarks are always shared
		model.shareConceptWith(task, true, false, true);
	}
	/**
	 * Creates a concept of type 1005 through createAndReturnAConcept, with the description as its
	 * title, casts it to Task and adds it as above. A factory result that is not a Task throws
	 * ClassCastException.
	 */
	public void addTask(String description) {addTask((Task)createAndReturnAConcept(1005, description));}
	public void addRemark(Remark remark) 
	{
		model.addRemark(remark);
		// tasks and remarks are always shared
		model.shareConceptWith(remark, true, false, true);
	}
	/**
	 * Same as addTask(String), but with type 1006 and a cast to Remark.
	 */
	public void addRemark(String description) {addRemark((Remark)createAndReturnAConcept(1006, description));}
	
	public void addAlert(Alert alert) {model.addAlert(alert);}
	
	public void addAlarm(Alarm alarm) {model.addAlarm(alarm);}
	
	/**
	 * Removes the model's own current concept by the same path as removeConcept(Concept).
	 */
	public void removeConcept() {removeConcept(model.getConcept());}
	
	public boolean removeConcept(Concept c) 
	{
		return model.removeConcept(c);
	}
	
	public void removeSearchKeyword(Keyword keyword) {model.removeSearchKeyword(keyword);}
	
	/**
	 * Tasks and remarks are removed like any other concept, and the result is whatever
	 * model.removeConcept reports.
	 */
	public boolean removeTask(Task task) 
	{
		return removeConcept(task);
	}
	
	public boolean removeRemark(Remark remark)
	{
		return removeConcept(remark);
	}
	
	public void removeLocalUserFromAcl() {model.removeLocalUserFromAcl();}
	
	public void removeAlert(Alert alert) {model.removeAlert(alert);}
	
	public void removeAlarm(Alarm alarm) {model.removeAlarm(alarm);}
	
	public int open(Project project)
	{
        // Opening a project launches nothing. It fires a SELECT_NODE event on the data access
        // layer, with the project as both the source concept and the argument, so listeners can
        // select it. The return value is always 0.
        model.getDataServices().getDataAccess().fireDataAccessEvent(
                new DataAccessEvent(model.getDataServices().getDataAccess(), null, project, DataAccessConstants.SELECT_NODE, project, null, false));
		return 0;
	}
	
	public int open(Document doc)
	{
		// Launches the document's stored path with readOnly false. The call blocks until the
		// launched process exits and returns its exit value, or -1.
		return openFile(doc.getDocumentPath(), false);
	}
	
	/**
	 * Dispatches on the current concept: a Project instance is checked first, then type 1002 is
	 * treated as a Document. True means an open was attempted, not that it succeeded, since the
	 * exit value is discarded. Any other concept returns false.
	 */
	public boolean open()
	{
	    Concept concept = getConceptModel().getConcept();
	    if (concept instanceof Project)
	    {
	        open((Project)concept);
	    }
	    else
	    if (concept.getType() == 1002)
	    {
	        open((Document)concept);
	    }
	    else
	    {
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Blocks the calling thread until the launched process exits, then fires event 902 carrying
	 * the exit value. A launch that fails returns -1.
	 */
	protected int openFile(String path, boolean readOnly)
	{
		Process p = null;
		// Keeps the path as the caller supplied it. The event below reports this path, while the
		// log line reports the path after link resolution.
		String suppliedPath = path;
		try
		{
			// A link is replaced by the file it resolves to, so the launched process receives the
			// target rather than the link.
			if (Utilities.isLink(path))
			{
				path = Utilities.resolveLink(path).getPath();
			}
			p = ExecFactory.getExec().execDocument(path);
			p.waitFor();
		}
		catch (Exception x)
		{
			// A failure after the launch, for example while waiting, is only logged, and the
			// method goes on to read the exit value.
			LOG.error("",x);
			// Nothing was started, so there is no exit value and no event.
			if (p == null) return -1;
		}
		int result = p.exitValue();
		LOG.info("Open File Result [exit-value=" + result + ", path=" + path + "]");
       // Fires OPEN_FILE with the exit value boxed as an Integer argument, so listeners learn how
       // the launched process ended.
       model.getDataServices().getDataAccess().fireDataAccessEvent(
                new DataAccessEvent(
                        model.getDataServices().getDataAccess(), 
                        null, 
                        suppliedPath, 
                        DataAccessConstants.OPEN_FILE, 
                        new Integer(result), 
                        null, 
                        false));
		return result;
	}
    
    /**
     * Creates a detached concept. This call does not add it to the model; callers such as
     * addTask(String) do that afterwards.
     */
    public Concept createAndReturnAConcept(int type, String title)
    {
        return ConceptFactory.createConcept(type, title, null);
    }
    
    public Document createAndReturnADocument(URL url, String name)
    {
        return ConceptFactory.createDocument(url, name, null);
    }
    
    public Document createAndReturnADocument(File file)
    {
        return ConceptFactory.createDocument(file, null);
    }
    
    /**
     * Passes disposal to the model. DeleteController calls this on the controllers it created once
     * its last removal is done.
     */
    public void dispose()
    {
        getConceptModel().dispose();
    }
    
    /**
     * Like the copying constructor, the clone gets a new ConceptModel sharing only the data
     * services, with a null concept. It does not call super.clone.
     */
    public Object clone()
    {
    	return new ConceptController(new ConceptModel(model.getDataServices(), null));
    }
}

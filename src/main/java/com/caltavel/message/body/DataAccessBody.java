package com.caltavel.message.body;

import com.caltavel.AccountService;
import com.caltavel.UserServices;
import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.concept.Layout;
import com.caltavel.concept.Project;
import com.caltavel.concept.Relationship;
import com.caltavel.concept.lineage.Lineage;
import com.caltavel.concept.lineage.Path;
import com.caltavel.concept.lineage.PathPart;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.dataaccess.MessageDataProcessor;
import com.caltavel.message.body.parts.DeconstructedLocationPath;
import com.caltavel.message.event.MessageEvent;
import com.caltavel.security.Principal;
import com.caltavel.security.acl.Acl;
import com.caltavel.security.acl.AclConcept;
import com.caltavel.security.acl.AclEntry;
import com.caltavel.security.acl.AclEntryFactory;
import com.caltavel.security.acl.AclUser;
import com.caltavel.security.acl.AclUserFactory;
import com.caltavel.security.acl.Permissions;
import com.caltavel.user.Person;
import com.caltavel.user.User;
import com.caltavel.util.Env;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Base class for message bodies that are processed against the database.
 */
public abstract class DataAccessBody extends AbstractBody implements DataAccessConstants, MessageDataProcessor
{
	private static transient Logger LOG = Logger.getLogger(DataAccessBody.class);
	
	private static final long serialVersionUID = 1L;
	
	private DataAccess da;
	private static UserServices userServices;
	
	/*
	 * CONSTRUCTORS
	 */
	
	public DataAccessBody()
	{
		LOG.setLevel(Level.DEBUG);
	}
			
	public Concept getHome()
	{
		return da.select().concept(((Person) getLocalUser()).getHomeID());
	}	
	
	/*
	 * The DataAccess object is set by subclasses before processing. This permits
	 * database calls during the process stage to get relevant information
	 * (sender by id, source by id, etc.)	 
	 */
	
	public void setDataAcess(DataAccess da)
	{
		this.da = da;
	}
	
	public DataAccess getDataAccess()
	{
		return da;
	}
	
	public abstract void process(DataAccess da, MessageEvent msgEvent);
	
	public abstract String getSourceID();
	
	/*
	 * Returns the local copy of a concept received from the sender; by default
	 * this is the concept itself.
	 */
	
	public Concept acceptConceptFromSender(Concept c, User sender)
	{
		return c;
	}
	
	public User getUser(String id)
	{
		// Retrieve the User object
		User user = da.select().user(id);
		
		// If the user is not in the local copy then retrieve
		// it from the central server.
		
		if (user == null)
		{	// Connect to the central server to get the account information
			// that is necessary to create the remote user in the local copy
			
			userServices = new UserServices(da, true);
			AccountService as = userServices.getAccountInformationForEmailFromServer(id);

			if (as != null)
			{
				// Get user information from central server and create new object
				User user_ = userServices.createUserUsingInformationFromAccountService(as.getAccountID());				
				
				// Add the remote user information to the local database
				if (user_ != null)
				{
					userServices.addNewUser(user_);
					user = userServices.getUser(user_.getID());
				}
			}
		}
		return user;
	}
	
	protected User getLocalUser()
	{
		return da.select().user(Env.get("com.caltavel.user.id"));
	}
	
	/*
	 * An acl may contain references to users that do not have an account in
	 * the local copy. These users are inserted into the local database and a
	 * new acl is built from the local user objects.
	 */
	
	public Acl createLocalAcl(Acl oldAcl, DataAccess da)
	{
		if (oldAcl == null)
			return null;
		
		// Create user object for the owner - this may be a remote user
		
		User owner = null;
		Principal po = oldAcl.getOwner();
		
		owner = da.select().user(po.getID());
		
		if (owner == null) // the owner is not a local user
		{	
			AclUser au = (AclUser) po;
			
			User user = au.getUser();

			da.insert().user(user);
			
			owner = user; // Replace with local version of the user
		}		
		Acl newAcl = new Acl(oldAcl.getName(), AclUserFactory.createAclUser(owner));
		
		AclEntry [] aclEntries = oldAcl.getEntries();
		
		int size = aclEntries.length;
		
		for (int i = 0; i < size; i++)
		{	// Loop through the entries and verify whether the local database contains a user object that matches this id
			
			AclEntry entry  = aclEntries[i];
			Principal principal = entry.getPrincipal();
			User user;
			
			if (principal instanceof AclUser)
			{
				String id = principal.getID();
				user = da.select().user(id);
				LOG.warn("USER INFO [name=" + principal.getName() + ", id=" + id + "]");
				
				if (user == null)
				{
					LOG.warn("USER IS NULL. INSERTING INTO DB [name=" + principal.getName() + "]"); 
					AclUser au = (AclUser) principal;
					
					user = au.getUser();
					
					da.insert().user(user);
				}
				if (!user.equals(owner)) { // the owner is already part of the new acl
					AclUser u = AclUserFactory.createAclUser(user);
					AclEntry e = AclEntryFactory.createAclEntry(u, entry.getPermissions());
					newAcl.addEntry(owner.getID(), e);
				}
			}
			else if (principal instanceof AclConcept)
			{
				newAcl.addEntry(owner.getID(), entry);
			}
		}

		return newAcl;
	}
	
	/*
	 * DECONSTRUCT OBJECTS FOR SERIALIZATION
	 */
	
	public Object[] deconstructChild(Child c)
	{
		return new Object[] { c.getConcept().getID(), deconstructLayout(c.getLayout()) };
	}
	
	public Child reconstructChild(DataAccess da, User requester, Object o)
	{
		Object[] obj = (Object[]) o;

		Child child = null;

		// Get the target 
		
		Concept concept = da.select().concept(requester, (String) obj[0]);
		
		if (concept != null) // only create the child if the concept exists locally
		{
			child = new Child(concept, reconstructLayout(obj[1]));
		}
			
		return child;
	}
	
	public DeconstructedLocationPath deconstructLocationPath(Concept concept)
	{
		LOG.debug(" --- DECONSTRUCTING LOCATION PATH --- ");
		
		List<Object[]> locI = new ArrayList<>();
		
		String logMsg = "";	

		DeconstructedLocationPath deconstructedLocationPath = new DeconstructedLocationPath();
		
		// Get Ordered Location Path
		Lineage lineage = new Lineage(concept);
		Path path = lineage.getPath();
		
		LOG.debug("PATH = " + path.toString());
		
		List parts = path.getParts();	
		
			// Exclude the child (last part)
			for (int i = parts.size() - 2; i >= 0; i--)
			{	PathPart part = (PathPart) parts.get(i);
							
				Concept location = part.getConcept();
				
				// Skip locations of type 1009
				if (! (location.getType() == 1009) )
					deconstructedLocationPath.deconstructedLocationThenAdd(location, concept, getLocalUser());
				
				LOG.debug("LOCATION TITLE = " + location.getTitle());
			}
			
		return deconstructedLocationPath;
	}
	
	public Object[] deconstructLocation(Concept concept, Concept child)
	{
		try
		{	
			if (child != null && child.getType() == 1004)
				return new Object[] { concept.getID(), deconstructLayout(child.getLayout()), getConceptTitle(concept), new Integer(concept.getType()) };
			else if (child != null && (concept.getType() == 1001 || concept.getType() == 1008))
			{
				Child _child = (Child) ((Project) concept).getChildren().get(child);
				
				if (_child != null)
					return new Object[] { concept.getID(), deconstructLayout(_child.getLayout()), getConceptTitle(concept), new Integer(concept.getType()) };
				else
					return new Object[] { concept.getID(), getConceptTitle(concept), new Integer(concept.getType()) };
			}

			return new Object[] { concept.getID(), getConceptTitle(concept), new Integer(concept.getType()) };
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			LOG.error("A child reference was not found for: " 
					+ "\"" + child.getTitle() + "\" [type=" + child.getType() + ", id=" + child.getID() + "] "
					+ "In: \"" + concept.getTitle() + "\" [type=" + concept.getType() + ", id=" + concept.getID() + "]");
			return new Object[] { concept.getID(), getConceptTitle(concept), new Integer(concept.getType()) };
		}
	}
	
	private String getConceptTitle(Concept c)
	{
		if (c.getLocations().size() > 0)
			return c.getTitle();
		else
			return this.getLocalUser().getFormattedName() + " - " + c.getTitle();
	}
			
	/** This method returns a list of String IDs for locations **/	
	public List deconstructLocations(Concept concept)
	{
		List locationIds = new ArrayList();
		
		for (int i = 0, l = concept.getLocations().size(); i < l; i++)
		{
			locationIds.add(concept.getLocations().get(i).getID());
		}
		
		return locationIds;
	}
	
	public Object[] deconstructRelationship(Relationship r, String role)
	{
		if (r != null && r.getPrimary().getID() != null && r.getSecondary().getID() != null)
			return new Object[] { r, role, r.getPrimary().getID(), r.getSecondary().getID() };

		return new Object[] { };
	}
	
	public Relationship reconstructRelationship(DataAccess da, User requester, Object o)
	{
		Object[] obj = (Object[]) o;		
		Relationship rel = (Relationship) obj[0];		
		Relationship r = da.select().relationship(requester, rel.getID());
		
		if (r != null)
			return r;
		
		Concept primary = da.select().concept(requester, (String) obj[2]);		
		Concept secondary = da.select().concept(requester, (String) obj[3]);
		
		if (primary != null)
			rel.setPrimary(primary);
		
		if (secondary != null)
			rel.setSecondary(secondary);
		
		return rel;
	}

	public Object[] deconstructDocument(Document d)
	{
		return new Object[] { d.getID() };
	}
	
	public Document reconstructDocument(DataAccess da, User requester, Object o)
	{
		Object[] obj = (Object[]) o;
			
		return da.select().document(requester, (String) obj[0]);
	}
	
	public double[] deconstructLayout(Layout layout)
	{
		return (layout != null) ? layout.getMatrix() : new double[] {1, 0, 0, 1, 0, 0};
	}
	
	public Layout reconstructLayout(Object o)
	{	Layout layout = null;

		try
		{	layout = new Layout((double[]) o);
		}
		catch (ClassCastException e)
		{
			LOG.error("The layout object was incorrectly deconstructed and " 
					+ "could not be reconstructed. Creating an empty layout "
					+ "object. [class=" + o.getClass() + "]");
			
			layout = new Layout();
		}
		catch (Exception e)
		{
			LOG.error(e.getMessage() + " " 
					+ "Creating an empty layout object. [class=" + o.getClass() + "]");

			layout = new Layout();
		}
		
		return layout;
	}
	
	public Object deconstructPermissions(Permissions p)
	{
		return new Integer(p.getPermissions());
	}
	
	public Permissions reconstructPermissions(Object o)
	{
		Integer i = (Integer) o;
	
		return new Permissions(i);
	}
	
	public Object[] deconstructUser(User u)
	{
		return new Object[] { u.getID() };
	}
	
	public User reconstructUser(DataAccess da, Object o)
	{
		Object[] obj = (Object[]) o;		
		
		return da.select().user((String) obj[0]);
	}	
}

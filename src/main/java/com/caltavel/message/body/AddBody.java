/*
 * Captures a data-access add event as a serialisable message body and later replays it against
 * another DataAccess. The constructor reduces the event to a type code, a source ID and portable
 * value and data objects, and writes a readable summary into the content. On receipt, process
 * resolves the sender, processorDelegate resolves the source concept by ID, and processorWorker
 * performs the matching add call. writeExternal and readExternal must keep the same field order.
 */
package com.caltavel.message.body;

import com.caltavel.IdentifiableItem;
import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Document;
import com.caltavel.concept.Layout;
import com.caltavel.concept.Project;
import com.caltavel.concept.Relationship;
import com.caltavel.concept.Remark;
import com.caltavel.concept.Task;
import com.caltavel.concept.Trash;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.message.event.MessageEvent;
import com.caltavel.security.Principal;
import com.caltavel.security.acl.Permissions;
import com.caltavel.user.User;
import com.caltavel.util.AclToAdd;
import com.caltavel.util.DataUtilities;
import com.caltavel.util.Env;
import com.caltavel.util.HashCodeUtility;

import org.apache.log4j.Logger;

public class AddBody extends DataAccessBody {

	private transient static Logger LOG = Logger.getLogger(AddBody.class);
	
	// Private Members
	private int type;
	/**
	 * ID of the concept the add targets; empty when the event source is not an IdentifiableItem,
	 * and for ADD_TO_TRASH the trash's getBeingUsedBy value instead.
	 */
	private String sourceId;
	/**
	 * Portable form of the added item, whose runtime type depends on type, e.g. a concept ID
	 * String for ADD_TO_TRASH, an InsertBody for ADD_USER, an AclToAdd array for ADD_ACL_USERS.
	 */
	private Object value;
	/**
	 * Extra payload; processorWorker casts it to Permissions for user, principal and ACL adds.
	 */
	private Object data;

	// Serialization compatibility
	private static final long serialVersionUID = 1L;
	
	/**
	 * Essential for Externalizable interface 
	*/
	public AddBody() {
		super();
	}
	
	
	public AddBody(DataAccessEvent e) {
		this.type = e.getType();

		IdentifiableItem source = null;
		if (e.getSource() instanceof IdentifiableItem) {
			source = (IdentifiableItem)e.getSource();
			this.sourceId = source.getID();
		} else {
			// Logs the unexpected source class name and records an empty source ID.
			LOG.debug(e.getSource().getClass().getName());
			this.sourceId = "";
		}
		
		// Default payload; the task, remark and trash cases below replace it.
		data = e.getData();

		Child child;
		Concept concept;
		Relationship r;
		Document doc;
		User user;
		Principal principal;
		String msg = "";
		int msgType = 0;
		// Each case stores a portable value and sets the readable content; the default case leaves
		// value null and only labels the event.
		switch (this.type) {
			case ADD_CHILD:
				child = (Child)e.getValue();
				concept = (Concept)source;
				this.value = deconstructChild(child);
				this.setContent("\"" + e.getRequester().getFormattedName() + "\" added the project \"" +
					child.getConcept().getTitle() + "\" to the project \"" + concept.getTitle() + "\"");
				break;

			case ADD_RELATIONSHIP:
				r = (Relationship)e.getValue();
				this.value = deconstructRelationship(r, "");
				this.setContent("\"" + e.getRequester().getFormattedName() + "\" added a new relationship between " +
					"the projects \"" + r.getPrimary().getTitle() + "\" and \"" + r.getSecondary().getTitle() + "\"");
				break;

			case ADD_DOCUMENT:
				doc = (Document)e.getValue();
				this.value = deconstructDocument(doc);
				this.setContent("\"" + e.getRequester().getFormattedName() + "\" added a the file \"" +
					doc.getTitle() + "\" to the project \"" + doc.getLocations().getLastAccessed().getTitle() + "\"");
				break;

			case ADD_USER:
				user = (User)e.getValue();
				concept = (Concept)source;
				LOG.info("NODE TYPE = " + concept.getType());
				// The concept's type code picks both the insert type and the wording, e.g. 1002
				// gives INSERT_DOCUMENT and "to the document"; unlisted codes fall back to
				// INSERT_CONCEPT.
				switch (concept.getType()) {
					case 1001:
					case 1007:
					case 1008:
						msgType = INSERT_PROJECT;
						msg = " to the project \"" + concept.getTitle() + "\"";
						break;
					case 1002:
						msgType = INSERT_DOCUMENT;
						msg = " to the document \"" + concept.getTitle() + "\"";
						break;
					case 1003:
						msgType = INSERT_RELATIONSHIP;
						msg = " to the relationship \"" + concept.getTitle() + "\"";
						break;
					case 1005:
						msgType = INSERT_TASK;
						msg = " to the task \"" + concept.getDescription() + "\"";
						break;
					case 1006:
						msgType = INSERT_REMARK;
						msg = " to the remark \"" + concept.getDescription() + "\"";
						break;
					default:
						msgType = INSERT_CONCEPT;
						msg = " to the concept \"" + concept.getTitle() + "\"";
				}
				// The nested InsertBody is built with null value and data; process runs it before
				// the user add is replayed.
				this.value = new InsertBody(new DataAccessEvent(e.getDataAccess(), e.getRequester(), e.getSource(), msgType, null, null));
				this.setContent("\"" + e.getRequester().getFormattedName() + "\" added \"" +
					user.getFormattedName() + "\"" + msg);
				break;

			case ADD_TASK:
				this.value = e.getValue();		// Task
				// The task itself is sent as the value, with its locations deconstructed
				// separately into data.
				this.data = this.deconstructLocations((Concept)this.value);
				// Example: a source of type 1005 with description "Call back" yields "... added a
				// follow-up task to "Call back""; other sources use their title.
				this.setContent("\"" + e.getRequester().getFormattedName() + "\" added a " +
					(((Concept)source).getType() == 1005 ? "follow-up" : "") +
					" task to \"" + (((Concept)source).getType() == 1005 ?
					((Concept)source).getDescription() : ((Concept)source).getTitle()) + "\"");
				break;

			case ADD_REMARK:
				this.value = e.getValue();		// This is a remark
				this.data = this.deconstructLocations((Concept)this.value);
				this.setContent("\"" + e.getRequester().getFormattedName() + "\" added a remark to \"" +
					((Concept)source).getTitle() + "\"");
				break;

			case ADD_TO_TRASH:
				// The source ID is swapped for the trash's getBeingUsedBy value and the value is
				// reduced to the trashed concept's ID, so processorWorker can look both up
				// locally.
				this.sourceId = ((Trash)e.getSource()).getBeingUsedBy();
				this.value = ((Concept)e.getValue()).getID();
				this.data = e.getData();
				this.setContent(DataUtilities.createEventLabel(e) + " [" + DataUtilities.typeToString(e.getType()) + "]");
				break;

			case ADD_TO_LOCATION:
				concept = (Concept)source;
				// A source of type 1000 is marked with the "TRASH" pair, which processorWorker
				// recognises and skips.
				if (((Concept)e.getSource()).getType() != 1000) {
					this.value = deconstructLocation((Concept)e.getValue(), concept);
				} else {
					this.value = new String[] { "TRASH", "TRASH" };
				}
				// The wording follows the source's type but names both ends through getText, so
				// tasks and remarks show their description.
				switch (concept.getType()) {
					case 1001:
					case 1007:
					case 1008:
						msg = "\"" + this.getText(concept) + "\" was added to the project \"" + this.getText((Concept)e.getValue()) + "\"";
						break;
					case 1002:
						msg = "\"" + this.getText(concept) + "\" was added to the document \"" + this.getText((Concept)e.getValue()) + "\"";
						break;
					case 1003:
						msg = "\"" + this.getText(concept) + "\" was added to the relationship \"" + this.getText((Concept)e.getValue()) + "\"";
						break;
					case 1005:
						msg = "\"" + this.getText(concept) + "\" was added to the task \"" + this.getText((Concept)e.getValue()) + "\"";
						break;
					case 1006:
						msg = "\"" + this.getText(concept) + "\" was added to the remark \"" + this.getText((Concept)e.getValue()) + "\"";
						break;
					default:
						msg = "\"" + this.getText(concept) + "\" was added to the concept \"" + this.getText((Concept)e.getValue()) + "\"";
				}
				this.setContent(msg);
				break;

			case ADD_PRINCIPAL:
				concept = (Concept)source;
				this.value = e.getValue();
				principal = (Principal)this.value;
				this.setContent(
					"\"" + e.getRequester().getFormattedName() + "\" added " + principal.getName()
					+ " to the project \"" + concept.getTitle() + "\"."
				);
				break;
				
			case ADD_ACL_USER:
				concept = (Concept)source;
				this.value = e.getValue();
				user = (User)this.value;
				this.setContent(
					"\"" + e.getRequester().getFormattedName() + "\" added " + user.getFormattedName()
					+ " to the project \"" + concept.getTitle() + "\"."
				);
				break;
				
			case ADD_ACL_USERS:
				// For this type the event source is the AclToAdd array itself, which
				// processorDelegate consumes.
				this.value = e.getSource();
				this.setContent("\"" + e.getRequester().getFormattedName() + "\" added ACLs.");
				break;
				
			default:
				this.setContent("\"" + e.getRequester().getFormattedName() + "\" " + DataUtilities.createEventLabel(e) + " (" + DataUtilities.typeToString(e.getType()) + ")");
		}

	}

	
	public String getSourceID() {
		return this.sourceId;
	}


	/**
	 * Display text: the description for type codes 1005 and 1006, the title for all others.
	 */
	protected String getText(Concept concept) {
		switch (concept.getType()) {
			case 1005:
				return concept.getDescription();
			case 1006:
				return concept.getDescription();
			default:
				return concept.getTitle();
		}
	}
	

	/**
	 * Fixed body type code, independent of the add type held in the type field.
	 */
	public int getType() {
		return 10002;
	}


	/**
	 * Replays one add on the local database; when the source concept was not found, it only logs.
	 */
	private void processorWorker(int type, DataAccess da, Concept source, User sender, Object value, Object data) {
		
		if (source != null) {

			switch (type) {
	
				case ADD_CHILD:
					Child c = this.reconstructChild(da, sender, value);
					if (c != null) {
						da.add().child(sender, (Project)source, c);
					}
					break;

				case ADD_RELATIONSHIP:
					Relationship r = this.reconstructRelationship(da, sender, value);
					if (r != null) {
						da.add().relationship(sender, source, r);
					}
					break;

				case ADD_DOCUMENT:
					LOG.warn("!!!!!!! A document cannot be added using the AddBody class. !!!!!!!");
					break;

				// Adds the local user named by the com.caltavel.user.id setting, not the user from
				// the event, with data as its permissions.
				case ADD_USER:
					Permissions auPermissions = (Permissions)data;
					User localUser = da.select().user(Env.get("com.caltavel.user.id"));
					da.add().user(sender, source, localUser, auPermissions);
					break;

				case ADD_TASK:
					LOG.warn("!!!!!!! A task cannot be added using the AddBody class. !!!!!!!");
					break;
					
				case ADD_REMARK:
					LOG.warn("!!!!!!! A remark cannot be added using the AddBody class. !!!!!!!");
					break;
					
				case ADD_TO_TRASH:
					// Skips the add when the trashed concept is unknown locally; a trash missing
					// for the source is created on demand.
					Concept garbage = da.select().concept((String)value);
					if (garbage != null) {
						// Locate the trash based on the source ID
						Trash can = da.select().trash(source.getID());
						if (can == null) {
							can = ConceptFactory.createTrash(null, source.getID());
						}
						da.add().trash(sender, can, garbage);
					}
					break;
					
				case ADD_TO_LOCATION:
					// Get the parent here
					Object[] obj = (Object[])value;

					String lid = (String)obj[0]; 
					if(!lid.equals("TRASH")){
						Concept n = da.select().concept(sender, lid);

						if (n != null) {

							if (type == INSERT_DOCUMENT) {
								da.add().document(sender, (Project)n, (Document)source);
							} else if (source.getType() == 1005) {
								da.add().task(sender, n, (Task)source);
							} else if (source.getType() == 1006) {
								da.add().remark(sender, n, (Remark)source);
							} else if (source.getType() == 1002){
								da.add().document(sender, (Project)n, (Document)source);
							} else {
								// Process the layout from the value
								double[] matrix = (double[])obj[1];
								Child ch = new Child(source, new Layout(matrix));
								
								da.add().child(sender, (Project)n, ch);
							}

						}
					}
					
					break;

				case ADD_PRINCIPAL:
					Principal principal = (Principal)value;
					// Adds only when the source ACL has no entry for this principal ID, so a
					// replay adds no duplicate.
					if(!source.getAcl().hasEntry(principal.getID())){
						da.add().principal(sender, source, principal, (Permissions)data);
					}
					break;

				case ADD_ACL_USER:
					User addedUser = (User)value;
					Permissions permissions = (Permissions)data;

					// Inserts the user locally first when unknown, so the ACL entry refers to an
					// existing user.
					User localAddedUser = da.select().user(addedUser.getID());
					if (localAddedUser == null) {
						da.insert().user(addedUser);
						localAddedUser = addedUser;
					}
					
					da.add().user(sender, source, localAddedUser, permissions);
					break;
					
			}
		} else {
			LOG.error("Source is null. The source object could not be located in this database.");
		}
	}

	
	/**
	 * Resolves the source concept by ID and hands off to processorWorker. ADD_ACL_USERS instead
	 * loops its AclToAdd array, replaying each non-null entry as ADD_ACL_USER with what as source,
	 * who as value and how as permissions.
	 */
	public void processorDelegate(DataAccess da, User sender) {
		LOG.info("PROCESSING EVENT TYPE: [" + DataUtilities.typeToString(type) + "]");
		
		if (this.type == ADD_ACL_USERS) {
			AclToAdd[] acls = (AclToAdd[])this.value;
			LOG.debug("ADD_ACL_USERS: size=" + acls.length);
			for (int i=0; i<acls.length; i++) {
				AclToAdd acl = acls[i];
				if (acl != null) {
					Concept source = da.select().concept(sender, acl.getWhat());
					this.processorWorker(ADD_ACL_USER, da, source, sender, acl.getWho(), acl.getHow());					
				} else {
					LOG.debug("ACL is null");
				}
			}
		} else {
			Concept source = da.select().concept(sender, this.sourceId);
			this.processorWorker(this.type, da, source, sender, this.value, this.data);
		}
	}
	
	
	/**
	 * Entry point on receipt: records the DataAccess, resolves the message sender to a local user,
	 * and stops with an error log when none is found.
	 */
	public void process(DataAccess da, MessageEvent msgEvent) {
		super.setDataAcess(da);
		
		User sender = this.getUser(msgEvent.getSender());
		if (sender != null) {
			// ADD_USER runs the embedded InsertBody first, then the add itself.
			if (this.type == ADD_USER) {
				InsertBody ib = (InsertBody)this.value;
				ib.process(da, msgEvent);
				
				this.processorDelegate(da, sender);
				
			} else {
				this.processorDelegate(da, sender);
			}
		} else {
			LOG.error("The sender of this message could not be located in this database. [sender is null]");
		}
		
	}
		
	
	/**
	 * Only sourceId and type take part, matching equals; value and data are ignored.
	 */
	public int hashCode() {
		int result = 0;

		result = HashCodeUtility.hashCode(result, this.sourceId);
		result = HashCodeUtility.hashCode(result, this.type);

		return result;
	}


	/**
	 * Bodies are equal when source ID and add type match, e.g. two ADD_REMARK bodies for one
	 * concept carrying different remarks compare equal.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof AddBody) {
			AddBody body = (AddBody)obj;

			if (this.sourceId.equals(body.getSourceID()) &&
				this.type == body.type) {
				return true;
			}
		}

		return false;
	}

	
	public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
		// Write the body then any additional objects
		super.writeExternal(out);		

		// Field order after the base body is version long, type, source ID, value, data;
		// readExternal reads them back in this order.
		out.writeLong(AddBody.localSerialVersionUID);

		out.writeInt(this.type);
		out.writeUTF(this.sourceId);

		out.writeObject(this.value);
		out.writeObject(this.data);

	}
	

	public void readExternal(java.io.ObjectInput in)
			throws java.io.IOException, ClassNotFoundException {
		// Read the body
		super.readExternal(in);

		// The local version is read and discarded.
		in.readLong();

		this.type = in.readInt();
		this.sourceId = in.readUTF();

		this.value = in.readObject();
		this.data = in.readObject();

	}

	
	/** The local serialization ID for the custom fields in this class. */
	private static final long localSerialVersionUID = 1L;

}

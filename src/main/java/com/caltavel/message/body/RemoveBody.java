/*
 * Turns a data access event, mostly a removal, into a message body that can be sent and later
 * replayed against another DataAccess. The constructor keeps the event type, the source ID and the
 * event data, reduces the event value to IDs or to the forms made by the deconstruct helpers, and
 * sets a text label as the content. On receipt, process(DataAccess, MessageEvent) resolves the
 * sender and calls process(DataAccess, User). That method selects the source concept by ID and
 * calls the matching remove operation, rebuilding values with the reconstruct helpers. Equality
 * and hashing use only the source ID and the event type.
 */
package com.caltavel.message.body;

import com.caltavel.IdentifiableItem;
import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.concept.Project;
import com.caltavel.concept.Relationship;
import com.caltavel.concept.Remark;
import com.caltavel.concept.Task;
import com.caltavel.concept.Trash;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.message.event.MessageEvent;
import com.caltavel.security.Principal;
import com.caltavel.user.Person;
import com.caltavel.user.User;
import com.caltavel.util.DataUtilities;
import com.caltavel.util.HashCodeUtility;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import org.apache.log4j.Logger;

public class RemoveBody extends DataAccessBody {
	private static transient Logger LOG = Logger.getLogger(RemoveBody.class);

	private static final long serialVersionUID = 1L;
	private static final long localSerialVersionUID = 1L;

	/**
	 * Event type of the change; it chooses both the constructor branch and the replay in process.
	 */
	private int type;
	private String sourceId;
	/**
	 * Holds the event value in a form that can be sent: an ID string, a location pair, a raw value
	 * or the output of a deconstruct helper, depending on the type.
	 */
	private Object value;
	private Object data;

	public RemoveBody() {}

	public RemoveBody(DataAccessEvent e) {
		type = e.getType();
		
		// This cast runs before the try, so a source that is not an IdentifiableItem throws out of
		// the constructor; only the source's ID is kept and process selects it again.
		IdentifiableItem source = (IdentifiableItem)e.getSource();
		sourceId = source.getID();

		data = e.getData();
		
		Concept concept = null;
		User user;
		String msg = "";
		
		// Any exception in the per-type conversion is logged, and the body is still built with the
		// fields set so far.
		try {
			/**
			 * Set the value according to the event type...
			 */
			switch(type) {
				// Only the child concept's ID is stored; process reads it back as a String and
				// selects the concept again.
				case REMOVE_CHILD: {
					Child child = (Child)e.getValue();
					
					value = child.getConcept().getID();
				} break;
				case REMOVE_RELATIONSHIP: {
					Relationship relationship = (Relationship)e.getValue();
					value = deconstructRelationship(relationship, "");
				} break;
				case REMOVE_DOCUMENT: {
					Document document = (Document)e.getValue();
					value = deconstructDocument(document);
				} break;
				case REMOVE_USER: {
					concept = (Concept)source;
					
					user = (User)e.getValue();
					
					value = deconstructUser(user);
					
					// The source concept's type code chooses the noun used in the removal text.
					if((concept.getType() == 1001) ||
					   (concept.getType() == 1004) ||
					   (concept.getType() == 1008)) {
						msg = " from the project \"" + concept.getTitle() + "\"";
					} else if((concept.getType() == 1002)) {
						msg = " from the document \"" + concept.getTitle() + "\"";
					} else if((concept.getType() == 1006)) {
						msg = " from the remark \"" + concept.getDescription() + "\"";
					} else if((concept.getType() == 1005)) {
						msg = " from the task \"" + concept.getDescription() + "\"";
					} else {
						msg = "\" from the concept \"" + concept.getTitle() + "\"";
					}
					
					setContent("\"" + e.getRequester().getFormattedName() + "\" removed the user \"" + user.getFormattedName() + "\"" + msg);
				} break;
				case REMOVE_TASK: {
					concept = (Concept)e.getValue();
					
					value = concept.getID();
				} break;
				case REMOVE_REMARK: {
					concept = (Concept)e.getValue();
					
					value = concept.getID();
				} break;
				// For a trash source a marker pair is stored; otherwise deconstructLocation builds
				// the array whose first element process reads as the location ID.
				case REMOVE_FROM_LOCATION: {
					// 1000 is the trash
					if(((Concept)e.getSource()).getType() != 1000) {
						value = deconstructLocation((Concept)e.getValue(), (Concept)e.getSource());
					} else {
						value = new String[] { "TRASH", "TRASH" };
					}
					
					concept = (Concept)source;

					if((concept.getType() == 1001) ||
					   (concept.getType() == 1008)) {
					    msg = "\"" + getText((Concept)e.getSource()) + "\" was removed from the project \"" + getText((Concept)e.getValue()) + "\"";
					} else if(concept.getType() == 1002) {
                        msg = "\"" + getText((Concept)e.getSource()) + "\" was removed from the document \"" + getText((Concept)e.getValue()) + "\"";
                    } else if(concept.getType() == 1003) {
                        msg = "\"" + getText((Concept)e.getSource()) + "\" was removed from the relationship \"" + getText((Concept)e.getValue()) + "\"";
                    } else if(concept.getType() == 1006) {
                        msg = "\"" + getText((Concept)e.getSource()) + "\" was removed from the remark \"" + getText((Concept)e.getValue()) + "\"";
                    } else if(concept.getType() == 1005) {
                        msg = "\"" + getText((Concept)e.getSource()) + "\" was removed from the task \"" + getText((Concept)e.getValue()) + "\"";
					} else {
						msg = "\"" + getText((Concept)e.getSource()) + "\" was removed from the concept \"" + getText((Concept)e.getValue()) + "\"";
					}

				} break;
				case ADD_TO_TRASH:
				case REMOVE_FROM_TRASH: {
					// The source is the trash; keep the ID of the concept using it
					sourceId = ((Trash)e.getSource()).getBeingUsedBy();
					
					concept = (Concept)e.getValue();
					
					value = concept.getID();
					data = e.getData();
				} break;
				case REMOVE_ACL_USER: {
					concept = (Concept)source;
					
					user = (User)e.getValue();

					value = deconstructUser(user);

					if((concept.getType() == 1001) ||
					   (concept.getType() == 1004) ||
					   (concept.getType() == 1008)) {
						msg = " from the project \"" + concept.getTitle() + "\"";
					} else if((concept.getType() == 1002)) {
						msg = " from the document \"" + concept.getTitle() + "\"";
					} else if((concept.getType() == 1006)) {
						msg = " from the remark \"" + concept.getDescription() + "\"";
					} else if((concept.getType() == 1005)) {
						msg = " from the task \"" + concept.getDescription() + "\"";
					} else {
						msg = "\" from the concept \"" + concept.getTitle() + "\"";
					}
				} break;
				// The source here is a user rather than a concept, so process finds no concept for
				// it and handles it in its else branch; data keeps the requester's ID and value is
				// empty.
				case REMOVE_BUDDY: {
					user = (User)e.getSource();
					
					data = e.getRequester().getID();
					value = "";
				} break;
				case REMOVE_PRINCIPAL: {
					concept = (Concept)source;
					
					// The raw event value is kept; process casts it to Principal, and
					// writeExternal needs it to be serializable.
					value = e.getValue();

					if((concept.getType() == 1001) ||
					   (concept.getType() == 1004) ||
					   (concept.getType() == 1008)) {
						msg = " from the project \"" + concept.getTitle() + "\"";
					} else if((concept.getType() == 1002)) {
						msg = " from the document \"" + concept.getTitle() + "\"";
					} else if((concept.getType() == 1006)) {
						msg = " from the remark \"" + concept.getDescription() + "\"";
					} else if((concept.getType() == 1005)) {
						msg = " from the task \"" + concept.getDescription() + "\"";
					} else {
						msg = "\" from the concept \"" + concept.getTitle() + "\"";
					}
					
				} break;
			}
		} catch(Exception e1) {
			LOG.error("A message was not created due to an exception. [type=" + type + ", source-id=" + sourceId + ", value=" + value + ", data=" + data + "]", e1);
		}

		// This runs last, so the content ends as the event label followed by the type name in
		// brackets.
		setContent(DataUtilities.createEventLabel(e) + " [" + DataUtilities.typeToString(e.getType()) + "]");
	}
	
	/**
	 * Returns the ID of the source of the data access event.
	 * 
	 * @return The source ID.
	 */
	public String getSourceID() {
		return sourceId;
	}

	/**
	 * Returns the text shown for a concept in removal messages.
	 */
	protected String getText(Concept concept) {
		switch(concept.getType()) {
			// tasks and remarks are shown by their description
			case 1005: return concept.getDescription();
			case 1006: return concept.getDescription();
			
			default: return concept.getTitle();
		}
	}

	public int getType() {
		return 10004;
	}
	
	/**
	 * Replays the removal as the given sender. The source concept is selected by ID for that
	 * sender; when it is not found, only a remove-buddy message is handled. Every exception is
	 * logged rather than thrown, so a failed replay never reaches the caller.
	 */
	public void process(DataAccess da, User sender) {
		try {
			boolean safe = true;
			
			Concept source = null;
			
			source = da.select().concept(sender, sourceId);
        
			safe = safe && (source != null);
			
			Concept concept = null;
			User user = null;
			
			if(safe) {
				switch(type) {
					case REMOVE_CHILD: {
						LOG.debug("SOURCE ID=" + source.getID());
						
						concept = da.select().concept(sender, (String)value);
					
						da.remove().child(sender, (Project)source, concept);
					} break;
					case REMOVE_RELATIONSHIP: {
						da.remove().relationship(sender, source, reconstructRelationship(da, sender, value));
					} break;
					case REMOVE_DOCUMENT: {
						da.remove().document(sender, (Project)source, reconstructDocument(da, sender, value));
					} break;
					// The source is first removed from each of its locations, and then the user is
					// removed from the source.
					case REMOVE_USER: {
						user = reconstructUser(da, value);

						List locations = source.getLocations().getConcepts();
						
						for(int i = 0; i < locations.size(); i++) {
							da.remove().concept(sender, (Concept)locations.get(i), source);
						}

						da.remove().user(sender, source, user);
					} break;

					/**
					 * Tasks and remarks...
					 */
					
					case REMOVE_TASK: {
						LOG.debug("SOURCE ID=" + source.getID());

						concept = da.select().concept(sender, (String)value);
					
						da.remove().task(sender, source, (Task)concept);
					} break;
					case REMOVE_REMARK: {
						LOG.debug("SOURCE ID=" + source.getID());
						
						concept = da.select().concept(sender, (String)value);
					
						da.remove().remark(sender, source, (Remark)concept);
					} break;
					
					/**
					 * Removing things from the trash...
					 */
					
					case REMOVE_FROM_TRASH: {
						// The garbage concept is selected without a sender, and the trash is found
						// by the source ID, which for trash events is the ID of the concept using
						// the trash; nothing is removed if either one is missing.
						Concept garbage = da.select().concept((String)value);
						
						if(garbage != null) {
							Trash can = da.select().trash(source.getID());
							
							if(can != null) da.remove().trash(sender, can, garbage);
						}
					} break;

					/**
					 * Removing a concept from one of its locations...
					 */
					
					case REMOVE_FROM_LOCATION: {
						// The array comes from the constructor's REMOVE_FROM_LOCATION branch;
						// element 0 is the location ID, and if no concept has that ID nothing is
						// removed.
						Object[] obj = (Object[])value;
						
						String lid = (String)obj[0];
						Concept n = da.select().concept(sender, lid);
						
						System.out.println("");
						System.out.println("------------------------------------------------------------");
						
						if(n != null) {
							if(type == INSERT_DOCUMENT) {
								da.remove().document(sender, (Project)n, (Document)source);
							} else {								
								
								System.out.println("sender=" + sender);
								System.out.println("source=" + source);
								System.out.println("n=" + n);
								
								da.remove().location(sender, n, source);
							}
						}
					} break;
					case REMOVE_ACL_USER: {
						LOG.debug("REMOVE_ACL_USER");
						LOG.debug("SENDER: " + sender);
						LOG.debug("SOURCE: " + source);
						LOG.debug("VALUE: " + value);
						LOG.debug("RECONSTRUCTED VALUE: " + reconstructUser(da, value));

						da.remove().user(sender, source, reconstructUser(da, value));
					} break;
					case REMOVE_PRINCIPAL: {
						System.out.println("VALUE CLASS = " + ((value == null) ? "NULL" : value.getClass().getName()));
						
						Principal principal = (Principal)value;

						// The principal is removed only when the ACL has an entry for its ID, so a
						// repeated message does nothing.
						if(source.getAcl().hasEntry(principal.getID())) {
							da.remove().principal(sender, source, principal.getID());
						}
					} break;
				}
			} else {
				/**
				 * A remove buddy message has a user as its source,
				 * so no concept is found for it.
				 */
				
				if(type == REMOVE_BUDDY) {
					LOG.info("REMOVE BUDDY MESSAGE BODY");
					
					// For a buddy removal the source ID is a user ID; the buddy link is removed
					// only when both users exist and have the PERSON type.
					User receiver = da.select().user(sourceId);
				
					LOG.info("SENDER[" + sender + "]; RECEIVER[" + receiver + "]");
					
					if(sender != null && sender.getType().equals("PERSON") && receiver != null && receiver.getType().equals("PERSON")) {
						LOG.info("REMOVE BUDDY");
						
						da.remove().buddy((Person)receiver, (Person)sender);
					}
				}
				
				LOG.error("Source is null. The source object could not be located in this database.");
			}
		} catch(Exception e) {
			LOG.error("A message was not processed due to an exception. [type=" + type + ", source-id=" + sourceId + ", value=" + value + ", data=" + data + "]", e);
		}
	}
		
	/**
	 * Stores the DataAccess, then resolves the message sender to a local user; with no such user
	 * nothing is replayed.
	 */
	public void process(DataAccess da, MessageEvent msgEvent) {
		setDataAcess(da);
		
		User sender = getUser(msgEvent.getSender());
		
		if(sender == null) {
			LOG.error("The sender of this message could not be located in this database. [sender is null]");
		} else {
			process(da, sender);
		}
	}
	
	/**
	 * Only source ID and event type are hashed, as in equals, so removing two different children
	 * from the same project gives equal bodies with equal hashes.
	 */
	public int hashCode() {
		int result = 0;
		
		result = HashCodeUtility.hashCode(result, sourceId);
		result = HashCodeUtility.hashCode(result, type);
		
		return result;
	}
	
	public boolean equals(Object obj) {
		if(obj instanceof RemoveBody) {
			RemoveBody body = (RemoveBody)obj;

			if((sourceId.equals(body.getSourceID())) && 
			   (type == body.type)) return true;
		}
		
		return false;
	}
	
	/************************************************************************ EXTERNALIZABLE METHODS */
	
	/**
	 * Writes the object externally.
	 * 
	 * @param out A valid ObjectOutput.
	 * @throws IOException Thrown on IO errors.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// The order is superclass data, version number, type, source ID, then value and data as
		// objects; readExternal reads them in the same order, and value and data must be
		// serializable for writeObject.
		super.writeExternal(out);
		out.writeLong(localSerialVersionUID);
		
		// Next the object's own data...
		out.writeInt(type);
		out.writeUTF(sourceId);
		
		out.writeObject(value);
		out.writeObject(data);
	}
	
	/**
	 * Reads the object externally.
	 * 
	 * @param in A valid ObjectInput.
	 * @throws IOException Thrown on IO errors.
	 * @throws ClassNotFoundException Serialization error.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		in.readLong(); // local version number, not checked
		type = in.readInt();
		sourceId = in.readUTF();
		
		value = in.readObject();
		data = in.readObject();
	}
}

/*
 * Carries one data-access change as a message body. The constructor flattens a DataAccessEvent
 * into a type code, a source ID and two payload objects, and process replays that change against a
 * DataAccess by switching on the type. AffineTransform payloads become six-element double arrays
 * on the way in, and role and child-layout changes keep only a concept ID as their value, so the
 * receiving side looks the concept up again. The MessageEvent overload stores the data access and
 * attachment path and resolves the sender before handing off to the requester overload. Equality
 * and hashing use only the source ID and type.
 */
package com.caltavel.message.body;

import com.caltavel.IdentifiableItem;
import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.concept.Project;
import com.caltavel.concept.Relationship;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.message.event.MessageEvent;
import com.caltavel.security.acl.Permissions;
import com.caltavel.user.Name;
import com.caltavel.user.Person;
import com.caltavel.user.User;
import com.caltavel.util.DataUtilities;
import com.caltavel.util.HashCodeUtility;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.log4j.Logger;

public class ChangeBody extends DataAccessBody
{
	private static transient Logger LOG = Logger.getLogger(ChangeBody.class);
	
	private static final long serialVersionUID = 1L;
	private static final long localSerialVersionUID = 1L;
	/**
	 * Not written by writeExternal; it is filled from the MessageEvent just before processing and
	 * is read only by the CHANGE_DOCUMENT case.
	 */
	private String attachmentPath; // Taken out of the msgEvent object	
	private int type;
	/**
	 * Starts empty so process can test its length and equals can compare it without a null check;
	 * it stays empty when the event source is not an IdentifiableItem.
	 */
	private String sourceId = "";	
	private Object value;
	private Object data;
	
	public ChangeBody()
	{
		super();
	}
	
	/**
	 * Any exception while reading the event is caught and logged, leaving the body with whichever
	 * fields had been set by then.
	 */
	public ChangeBody(DataAccessEvent e)
	{		
		try
		{	setContent("\"" + e.getRequester().getFormattedName() + "\" " + DataUtilities.createEventLabel(e) + " (" + DataUtilities.typeToString(e.getType()) + ")");
			this.type = e.getType();			
			
			LOG.debug("TYPE = " + DataUtilities.typeToString(type));
			
			if (e.getSource() instanceof IdentifiableItem)
			{	IdentifiableItem source = (IdentifiableItem) e.getSource();
				
				this.sourceId = source.getID();
			}
			
			if (type == CHANGE_LAYOUT)
			{	// If the value was a transformation then turn it into an array of doubles
				
				value = e.getValue();

				if (value instanceof AffineTransform)
				{	// Turn the AffineTransform into an array of doubles
					
					// getMatrix fills the six entries in the order m00, m10, m01, m11, m02, m12,
					// so the identity becomes {1,0,0,1,0,0} and a translation by (5,7) becomes
					// {1,0,0,1,5,7}.
					double[] matrix = new double[6];
					((AffineTransform) value).getMatrix(matrix);
					value = matrix;
				}
			}
			else if (type == CHANGE_CHILD_LAYOUT)
			{	// If the data was a transformation then turn it into an array of doubles
				
				data = e.getData();

				if (data instanceof AffineTransform)
				{	// Turn the AffineTransform into an array of doubles
					
					double[] matrix = new double[6];
					((AffineTransform) data).getMatrix(matrix);
					data = matrix;
				}							
			}
			else if (type != CHANGE_ROLE)
			{
				value = e.getValue();
			}
			else
			{	Concept concept = (Concept) e.getValue();
				value = concept.getID();

				setContent(e.getRequester().getFormattedName() + "");
			}
			
			if (type != CHANGE_CHILD_LAYOUT)
			{
				data = e.getData();
			}
			else // get the concept id
			{	Concept concept = (Concept) e.getValue();
				value = concept.getID();

				LOG.debug("VALUE = " + value);
				
				setContent(e.getRequester().getFormattedName() + "");
			}
			// This is the last setContent call, so this label is the content the body keeps
			// whenever the constructor gets this far.
			setContent(DataUtilities.createEventLabel(e) + " [" + DataUtilities.typeToString(e.getType()) + "]"); 
		}
		catch (Exception x)
		{
			LOG.error("A message was not created due to an exception." 
					+ " [type=" + type
					+ ", source-id=" + sourceId
					+ ", value=" + value
					+ ", data=" + data + "]", x);
		}
	}
	
	public String getSourceID()
	{
		return sourceId;
	}
	
	/**
	 * Returns a fixed body-type code whatever change type is stored in the type field.
	 */
	public int getType()
	{
		return 10003;
	}
	
	public void process(DataAccess da, User requester)
	{
		try
		{	// Locate the source concept and user (if appropriate)
			
			Concept nsource = null;
			User usource = null;
			
			// The source may be a concept or a user, so the same ID is looked up both ways; with
			// an empty source ID neither lookup runs and both stay null.
			if (sourceId.length() > 0)
			{	nsource = da.select().concept(requester, sourceId); // The event occurred on a concept
				usource = da.select().user(sourceId); // The event occurred on a user
			}
			
			// Generate the appropriate change based on the type
			
			Number nvalue = null;
			Concept concept = null;
			
			// Each case casts value and data to the types the constructor stored; a mismatch
			// throws ClassCastException, which the outer catch logs, and a type with no case does
			// nothing.
			switch (type)
			{	case CHANGE_TITLE:
														
					da.change().title(requester, nsource, (String) value);
					break;
				case CHANGE_DESCRIPTION:
					da.change().description(requester, nsource, (String) value);
					break;
				case CHANGE_TYPE:
					nvalue = (Integer) value;
					da.change().type(requester, nsource, nvalue.intValue());
					break;
				case CHANGE_SIZE:
					nvalue = (Long) value;
					da.change().size(requester, nsource, nvalue.longValue());
					break;
				case CHANGE_DUE_DATE:
					nvalue = (Long) value;
					da.change().dueDate(requester, nsource, nvalue.longValue());
					break;
				case CHANGE_COMPLETION_DATE:
					nvalue = (Long) value;
					da.change().completionDate(requester, nsource, nvalue.longValue());
					break;
				case CHANGE_PRIORITY:
					da.change().priority(requester, nsource, (Integer) value);
					break;
				case CHANGE_LAYOUT:
					da.change().layout(requester, nsource, (double[]) value);
					break;
				case CHANGE_VISUAL_PROPERTY:
					LOG.debug("VISUAL PROPERTY: " + nsource);
					LOG.debug("VISUAL PROPERTY: [key=" + value
							+ ", newData=" + data + "]");
					da.change().visualProperty(requester, nsource, (String) value, (String) data);
					break;						
				case CHANGE_NAME:
					da.change().name((Person) requester, (Name) value);
					break;
				case CHANGE_DOCUMENT:
					da.change().document(requester, (Document) nsource, attachmentPath, (String) data);
					break;
				case CHANGE_ROLE:
					concept = da.select().concept(requester, (String) value);
					da.change().role(requester, (Relationship) nsource, (Project) concept, (String) data);
					break;
				case CHANGE_OWNER:
					// The owner changes only when the requester owns the source; a new owner
					// missing from the local database is inserted and then selected again so the
					// stored copy is passed on.
					if (nsource.isOwner(requester.getID())) {
						User npo = (User) value;
						
						User npowner = da.select().user(npo.getID());
						
						if (npowner == null) {
							da.insert().user(npo);
							npowner = da.select().user(npo.getID());
						}
						
						da.change().owner(requester, nsource, npowner);
					}
					break;
				case CHANGE_PERMISSIONS:
					da.change().permissions(requester, nsource, (User) value, (Permissions) data);
					break;
				case CHANGE_CHILD_LAYOUT:							
					Child _child;
					
					LOG.debug("DATA = " + data);
					LOG.debug("SOURCE ID = " + sourceId);
					
					// value holds the child concept ID kept by the constructor, used here as the
					// key into the project's children.
					_child = (Child) ((Project) nsource).getChildren().get((String) value);
					
					LOG.debug("CHILD = " + _child);
					
					da.change().layout(requester, (Project) nsource, _child, (double[]) data);
					break;
				case CHANGE_START_DATE:
					nvalue = (Long) value;
					da.change().startDate(requester, nsource, nvalue.longValue());
					break;
			}
		}
		catch (Exception e)
		{
			LOG.error("A message was not processed due to an exception." 
					+ " [type=" + type
					+ ", source-id=" + sourceId
					+ ", value=" + value
					+ ", data=" + data + "]", e);
		}		
	}
	
	/**
	 * setDataAcess must come before getUser, which reads the stored data access; if the sender
	 * cannot be found locally or through the account lookup, processing stops after logging.
	 */
	public void process(DataAccess da, MessageEvent msgEvent)
	{	// Keep reference to data access engine (this will be needed for the getUser method)
		
		setDataAcess(da);
		
		// Retrieve the attachment path from the MessageEvent object
		
		attachmentPath = msgEvent.getAttachmentPath();
		
		// Retrieve the sender from the DB (or retrieve it remotely from the Accounts Service)
		
		User sender = getUser(msgEvent.getSender());
		
		if (sender == null)
		{
			LOG.error("The sender of this message could not be located " 
					+ "in this database. [sender is null]");
			return;
		}
	
		// Call the process method
		
		process(da, sender);
	}
	
	/**
	 * value and data are left out, so two title changes on the same concept with different titles
	 * hash and compare equal, matching equals.
	 */
	public int hashCode()
	{
		int result = 0;
		
		// hash code is based on the source and operation type
		
		result = HashCodeUtility.hashCode(result, sourceId);
		result = HashCodeUtility.hashCode(result, type);
		
		return result;
	}
	
	public boolean equals(Object obj)
	{	// is equal if sources and operation types are the same
		
		if (obj instanceof ChangeBody)
		{	ChangeBody body = (ChangeBody) obj;
			
			if (sourceId.equals(body.getSourceID())	&& type == body.type)
				return true;
		}
		
		return false;
	}
	
	/*
	 * SERIALIZATION
	 */
	
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// The local version number and fields follow the superclass state, and readExternal must
		// read them back in exactly this order.
		super.writeExternal(out);
		
		out.writeLong(localSerialVersionUID);
		out.writeInt(type);
		out.writeUTF(sourceId);
		out.writeObject(value);
		out.writeObject(data);
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		super.readExternal(in);
		
		// The version number is read only to advance the stream and is not checked.
		in.readLong();
		
		type = in.readInt();
		sourceId = in.readUTF();
		value = in.readObject();
		data = in.readObject();
	}
	
}

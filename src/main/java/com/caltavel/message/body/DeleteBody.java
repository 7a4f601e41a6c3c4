/*
 * Message body that carries only the ID of an object, taken from a concept or given directly. It
 * has no content or attachment: the has methods return false and the matching getters and setters
 * throw UnsupportedOperationException, so callers must check first. Processing only logs, and
 * serialization writes a version number followed by the ID.
 */
package com.caltavel.message.body;

import com.caltavel.concept.Concept;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.MessageDataProcessor;
import com.caltavel.message.Attachment;
import com.caltavel.message.Body;
import com.caltavel.message.event.MessageEvent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.log4j.Logger;

public class DeleteBody implements Body, MessageDataProcessor, Externalizable
{
	private static transient Logger logger = Logger.getLogger(DeleteBody.class);
	
	private static final long serialVersionUID = 1L;
	private static final long localSerialVersionUID = 1L;
	
	String objectid;
	
	public DeleteBody()
	{		
	}
	
	public DeleteBody(Concept concept)
	{
		this(concept.getID());
	}
	
	public DeleteBody(String objectid)
	{
		this.objectid = objectid;
	}

	public int getType()
	{
		// Fixed body-type code for this kind of body.
		return 10005;
	}
	
	public String getObjectId()
	{
		return objectid;
	}
	
	public void setObjectId(String objectid)
	{
		this.objectid = objectid;
	}

	public boolean hasContent()
	{
		return false;
	}
	
	public String getContent()
	{
		throw new UnsupportedOperationException();
	}
	
	public void setContent(String content)
	{
		throw new UnsupportedOperationException();
	}

	public boolean hasAttachment()
	{
		return false;
	}
	
	public Attachment getAttachment()
	{
		throw new UnsupportedOperationException();
	}
	
	public void setAttachment(Attachment attachment)
	{
		throw new UnsupportedOperationException();
	}	
	
	public void process(DataAccess da, MessageEvent msgEvent)
	{
		logger.info("I've just deleted an object into the database");
	}
	
	/*
	 * SERIALIZATION
	 */
	
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// readExternal reads the version number and discards it before reading the ID, so both
		// methods must keep this order.
		out.writeLong(localSerialVersionUID);
		out.writeUTF(objectid);
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		in.readLong();
		objectid = in.readUTF();
	}
}

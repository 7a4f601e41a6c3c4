/*
 * Groups several MessageDataProcessor bodies into one message. addElement builds the array one
 * element at a time, and process checks that the sender exists in the database before passing the
 * same DataAccess and MessageEvent to each element in insertion order. Equality compares the
 * element arrays element by element together with the type field.
 */
package com.caltavel.message.body;

import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.dataaccess.MessageDataProcessor;
import com.caltavel.message.event.MessageEvent;
import com.caltavel.user.User;
import com.caltavel.util.HashCodeUtility;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class CompoundMDPBody extends AbstractBody implements DataAccessConstants, MessageDataProcessor
{
	private static transient Logger LOG = Logger.getLogger(CompoundMDPBody.class);
	
	private static final long serialVersionUID = 1L;
	private static final long localSerialVersionUID = 1L;
	
	private int type;
	/**
	 * Replaced by a new array on each addElement; getElements returns this array itself, not a
	 * copy.
	 */
	private MessageDataProcessor[] elements;	
		
	public void addElement(MessageDataProcessor element)
	{
		elements = appendArray(element, elements);		
	}
	
	public MessageDataProcessor[] getElements()
	{
		return elements;
	}	
	
	public int getType()
	{
		return 10010;
	}
	
	public void process(DataAccess da, MessageEvent msgEvent)
	{	// Retrieve the sender from the database
		
		User sender = da.select().user(msgEvent.getSender());
		
		if (sender == null)
		{
			LOG.error("The sender of this message could not be located " 
					+ "in this database. [sender is null]");
			return;
		}
		
		// Process the array of body elements
		
		for (int i=0; i < elements.length; i++)
		{
			elements[i].process(da, msgEvent);
		}
	}
	
	/**
	 * A null array counts as empty; the old contents are copied into an array one longer and the
	 * new element goes in the last slot, so two elements become three with the new one at index 2.
	 */
	private MessageDataProcessor[] appendArray(MessageDataProcessor element, MessageDataProcessor[] elements)
	{
		elements = (elements == null) ? new MessageDataProcessor[0] : elements;
		
		MessageDataProcessor[] copy = elements;
		elements = new MessageDataProcessor[elements.length + 1];

		System.arraycopy(copy, 0, elements, 0, copy.length);

		elements[copy.length] = element;

		return elements;
	}
	
	public int hashCode()
	{
		int result = 0;		
		result = HashCodeUtility.hashCode(result, elements);
		result = HashCodeUtility.hashCode(result, type);
		return result;
	}
	
	public boolean equals(Object obj)
	{	// is equal if elements and types are the same
		
		if (obj instanceof CompoundMDPBody)
		{	CompoundMDPBody body = (CompoundMDPBody) obj;
			
			// Arrays.equals compares position by position, so the same elements in a different
			// order are not equal.
			if (Arrays.equals(elements, body.getElements())	&& type == body.type)
				return true;
		}
		
		return false;
	}

	/*
	 * SERIALIZATION
	 */
	
	public void writeExternal(ObjectOutput out) throws IOException
	{
		super.writeExternal(out);
		
		out.writeLong(localSerialVersionUID);
		out.writeInt(type);
		out.writeObject(elements);
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		super.readExternal(in);		
		
		in.readLong();
		
		type = in.readInt();
		// The whole element array comes back as one object, matching the single writeObject call.
		elements = (MessageDataProcessor[]) in.readObject();
	}
}

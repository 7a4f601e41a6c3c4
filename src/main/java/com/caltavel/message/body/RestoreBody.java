package com.caltavel.message.body;

import com.caltavel.concept.Concept;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.message.event.MessageEvent;
import com.caltavel.user.User;
import com.caltavel.util.HashCodeUtility;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.log4j.Logger;

public class RestoreBody extends DataAccessBody {
	private static transient Logger LOG = Logger.getLogger(RestoreBody.class);

	private static final long serialVersionUID = 1L;
	private static final long localSerialVersionUID = 1L;

	private int type;
	private String sourceId;
	private Object value;
	private Object data;

	public RestoreBody() {}

	public RestoreBody(DataAccessEvent e) {
		type = e.getType();
		
		if(type == RESTORE_CONCEPT) {
			sourceId = ((Concept)e.getSource()).getID();
			value = ((Concept)e.getValue()).getID();
		}
	}
	
	/**
	 * Returns the ID of the source of the data access event.
	 * 
	 * @return The source ID.
	 */
	public String getSourceID() {
		return sourceId;
	}

	public int getType() {
		return 10009;
	}
	
	public void process(DataAccess da, MessageEvent msgEvent) {
		setDataAcess(da);
		
		User sender = getUser(msgEvent.getSender());
		
		if(sender == null) {
			LOG.error("The sender of this message could not be located in this database. [sender is null]");
		} else if(type == RESTORE_CONCEPT) {
			da.restore().concept(sender, sourceId, (String)value);
		}
	}

	public int hashCode() {
		int result = 0;
		
		result = HashCodeUtility.hashCode(result, sourceId);
		result = HashCodeUtility.hashCode(result, type);
		
		return result;
	}
	
	public boolean equals(Object obj) {
		if(obj instanceof RestoreBody) {
			RestoreBody body = (RestoreBody)obj;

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

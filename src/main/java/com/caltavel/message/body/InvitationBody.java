package com.caltavel.message.body;

import com.caltavel.invitation.Invitation;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.log4j.Logger;

public class InvitationBody extends AbstractBody {
	private static transient Logger logger = Logger.getLogger(InvitationBody.class);

	private static final long serialVersionUID = 1L;
	private static final long localSerialVersionUID = 1L;

	private Invitation invitation;
	
	public InvitationBody() {

	}
	
	public InvitationBody(Invitation invitation) {
		this.invitation = invitation;
		setContent(invitation.getMessage());
	}

	public int getType() {
		return 10007;
	}

	public Invitation getInvitation() {
		return invitation;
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
		out.writeObject(invitation);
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
		invitation = (Invitation)in.readObject();
	}
}

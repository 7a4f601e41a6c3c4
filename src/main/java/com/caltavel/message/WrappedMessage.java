package com.caltavel.message;

import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * This derivative of Message simply contains one enveloped message.
 * <br>Contains private members for inner-message and inner-message attachment data.
 * <br>processAttachment(0) packs the inner message attachment,
 * processAttachment(1) writes it out again.
*/
public class WrappedMessage extends MessageImpl implements InnerMessage, StoreableMessage, Externalizable {

	private transient static Logger LOG = Logger.getLogger(WrappedMessage.class);
	
	// Private Members
	private Message innerMessage;
	private String innerMessageAttachmentName = "";
	private byte[] innerMessageAttachmentBytes = new byte[8]; // default is one long (8 bytes)
	
	// Serialization compatibility
	private static final long serialVersionUID = 1L;


	/**
	 * Essential for Externalizable interface 
	*/
	public WrappedMessage() {
		super();
	}
	
	
	public WrappedMessage(Message msg) {
		super();
		this.innerMessage = msg;
		
		// A wrapped messages headers and body are always empty and open
		super.setPriority(1);
		super.setBody(MessagePartFactory.createBody(""));
		super.setAttachment(MessagePartFactory.createAttachment(""));
	}

	
	public Message getInnerMessage() {
		this.processAttachment(1);
		return this.innerMessage;
	}


	public String[] getRecipients() {
		return this.innerMessage.getHeader().getRecipients();
	}
	
	
	/**
	 * Returns the SecurityAttributes and resets the attribute array to null
	 * so that the current message may be reused within the same JVM instance 
	*/
	public SecurityAttributes[] getSecurityAttributes() {
		SecurityAttributes[] sa = super.getSecurityAttributes();
		super.attributes = null;
		return sa;
	}
	
	
	public boolean hasAttachment() {
		// Special override of MessageImpl.hasAttachment()
		return this.innerMessage.hasAttachment();
	}
	
	
	public Attachment getAttachment() {
		// Special override of MessageImpl.getAttachment()
		return this.innerMessage.getAttachment();
	}
	
	
	/**
	 * Packs or unpacks the inner message attachment depending on the supplied type
	 * @param type (0 = pack into innerMessage)(1 = extract/unpack from innerMessage)
	*/
	protected void processAttachment(int type) {
		try {
			switch (type) {
				// Construction
				case 0:
					this.writeInAttachment(this.innerMessage);
					break;
					
				// Writing out
				case 1:
					if (this.innerMessageAttachmentName.trim().length() > 0) {
					 	this.writeOutAttachment(this.innerMessage);
					}
					break;
			}
		} catch (IOException e) {
			LOG.error("Unable to process attachment.", e);
		}
	}
	
	
	protected void writeInAttachment(Message msg) throws IOException {
		if (msg.hasAttachment()) {
			File f = new File(msg.getAttachment().getPath());
			this.innerMessageAttachmentName = f.getName();

			int lenFile = (int)f.length();
			byte[] bytes = new byte[lenFile];
			
			FileInputStream fis = new FileInputStream(f);
			try {
				fis.read(bytes);
			} finally {
				fis.close();
			}
			this.innerMessageAttachmentBytes = bytes;
		} else {
			// Set some default values here
			this.innerMessageAttachmentName = String.valueOf(new java.util.Date().getTime());
			this.innerMessageAttachmentBytes = new byte[8];
		}

	}


	protected void writeOutAttachment(Message msg) throws IOException {
		if (msg.hasAttachment()) {
			String path = System.getProperty("user.dir") + System.getProperty("file.separator") + this.innerMessageAttachmentName;

			File f = null;
			try {
				f = File.createTempFile("kdoc", null);	// call the file kdocXXXX
				f.deleteOnExit();
			} catch (Exception e) {
				// Fall back to not using a temp file
				f = new File(path);
			}
	
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(this.innerMessageAttachmentBytes);
			fos.close();

			msg.getAttachment().setPath(f.getAbsolutePath());
		}
	}


	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return this.innerMessage.hashCode();
	}


	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (obj instanceof WrappedMessage) {
			WrappedMessage msg = (WrappedMessage)obj;
			return (msg.innerMessage.equals(this.innerMessage));
		}		
		return false;
	}


	/**
	 * @see java.io.Externalizable#writeExternal
	 */
	public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
		// Write the MessageImpl then any additional objects
		super.writeExternal(out);
		
		out.writeLong(WrappedMessage.localSerialVersionUID);
		out.writeObject(this.innerMessage);
		out.writeUTF(this.innerMessageAttachmentName);
		out.writeObject(this.innerMessageAttachmentBytes);
	}


	/**
	 * @see java.io.Externalizable#readExternal
	 */
	public void readExternal(ObjectInput in)
			throws java.io.IOException, ClassNotFoundException {
		// Read the MessageImpl then any additional objects
		super.readExternal(in);
		
		in.readLong();
		this.innerMessage = (Message)in.readObject();
		this.innerMessageAttachmentName = in.readUTF();
		this.innerMessageAttachmentBytes = (byte[])in.readObject();
	}
	
	
	/**
	 * The local serialization ID for the custom fields in this class.
	 */
	public static final long localSerialVersionUID = 1L;
	
}

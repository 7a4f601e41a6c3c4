package com.caltavel.message.body;

import com.caltavel.message.Attachment;
import com.caltavel.message.Body;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.log4j.Logger;

/**
 * A message body object without content or attachment.
 */
public class CallbackBody implements Body, Externalizable {

	/** Declare a static log4j for this <code>CallbackBody</code> class */
	private transient static Logger logger = Logger.getLogger(CallbackBody.class);

	/** Serial version ID */
	private static final long serialVersionUID = 1L;

	/** Local serial version ID */
	private static final long localSerialVersionUID = 1L;

	/**
	 * @see Body#getType()
	 */
	public int getType() {
		return 0;
	}

	/**
	 * @see Body#hasContent()
	 */
	public boolean hasContent() {
		return false;
	}

	/**
	 * This method is unsupported for this <code>CallbackBody</code> class
	 * @see Body#getContent()
	 */
	public String getContent() {
		throw new UnsupportedOperationException();
	}

	/**
	 * This method is unsupported for this <code>CallbackBody</code> class
	 * @see Body#setContent(String)
	 */
	public void setContent(String content) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see com.caltavel.message.Body#hasAttachment()
	 */
	public boolean hasAttachment() {
		return false;
	}

	/**
	 * @see com.caltavel.message.Body#getAttachment()
	 */
	public Attachment getAttachment() {
		throw new UnsupportedOperationException();
	}

	/**
	 * This method is unsupported for this <code>CallbackBody</code> class
	 * @see com.caltavel.message.Body#setAttachment(Attachment)
	 */
	public void setAttachment(Attachment attachment) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see java.io.Externalizable#writeExternal(ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException {

		// Write the local serial version ID
		out.writeLong(CallbackBody.localSerialVersionUID);
	}

	/**
	 * @see java.io.Externalizable#readExternal(ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

		// Read the local serial version ID
		in.readLong();
	}

}

package com.caltavel.message.body;

import com.caltavel.message.Body;
import com.caltavel.util.HashCodeUtility;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.apache.log4j.Logger;

/*
 * @see Externalizable
 */
public abstract class AbstractBody implements Body, Externalizable {

	// Declare a static log4j class
	private transient static Logger logger = Logger.getLogger(AbstractBody.class);

	/** Serial version ID */
	private static final long serialVersionUID = 1L;

	/** Local serial version ID */
	private static final long localSerialVersionUID = 1L;

	/** The content of this <code>AbstractBody</code> object */
	private String content = "<content is empty>";

	/**
	 * Returns true if content exists. 
	 * @return true if content exists
	 */
	public boolean hasContent() {
		return (content.length() > 0)? true: false;
	}

	/**
	 * @see com.caltavel.message.Body#getContent()
	 */
	public String getContent() {
		return this.content;
	}

	/**
	 * @see Body#setContent(java.lang.String)
	 */
	public void setContent(String content) {
		if (content != null) {
			this.content = content;
		}
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		return getContent();
	}

	/**
	 * @see Object#hashCode()
	 */
	public int hashCode() {
		int result = 0;
		
		try {
			result = HashCodeUtility.hashCode(result, new String(toByteArray(this)));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * @see Object#equals(Object)
	 */
	public boolean equals(Object obj) {
		if (obj instanceof AbstractBody) {
			try {
				byte[] ser = AbstractBody.toByteArray(this);
				byte[] serObj = AbstractBody.toByteArray(obj);

				return Arrays.equals(ser, serObj);
			} catch (IOException e) {
				e.printStackTrace();

				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Converts the specified <code>Object</code> to a <code>byte[]</code>.
	 * 
	 * @param obj
	 *            The object to be converted
	 * @return the converted object
	 * @throws IOException
	 */
	protected static byte[] toByteArray(Object obj) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// Write the data to an object output stream
		ObjectOutputStream zout = new ObjectOutputStream(out);

		// Write the data out
		zout.writeObject(obj);

		// Return the binary stream
		return out.toByteArray();
	}

	/**
	 * @see java.io.Externalizable#writeExternal(ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException {

		// Write the local serial version ID
		out.writeLong(AbstractBody.localSerialVersionUID);

		// Write the content
		out.writeUTF(this.content);
	}

	/**
	 * @see java.io.Externalizable#readExternal(ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

		// Read the local serial version ID
		in.readLong();

		// Read the content
		this.content = in.readUTF();
	}

}

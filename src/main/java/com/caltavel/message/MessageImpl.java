package com.caltavel.message;

import com.caltavel.util.HashCodeUtility;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The message class. Two messages are duplicates (equal, with the same hash code) when their
 * types, bodies and attachment paths are equal: ids, dates and recipients are left out, so that
 * a queued change is replaced by a later change to the same item.
 */
public class MessageImpl implements Message, Externalizable {

	private static final long serialVersionUID = 1L;

	/** The local serial version ID of the fields written by this class */
	private static final long localSerialVersionUID = 1L;

	private Header header;
	private Body body;
	private Attachment attachment;
	private int priority;
	protected SecurityAttributes[] attributes;


	/**
	 * Essential for the Externalizable interface
	 */
	public MessageImpl() {
	}


	public MessageImpl(Header header, Body body, Attachment attachment, int priority) {
		this.header = header;
		this.body = body;
		this.attachment = attachment;
		this.priority = priority;
	}


	public Header getHeader() {
		return header;
	}

	public void setHeader(Header header) {
		this.header = header;
	}

	public Body getBody() {
		return body;
	}

	public void setBody(Body body) {
		this.body = body;
	}

	public boolean hasAttachment() {
		return attachment != null && attachment.getPath() != null && attachment.getPath().trim().length() > 0;
	}

	public Attachment getAttachment() {
		return attachment;
	}

	public void setAttachment(Attachment attachment) {
		this.attachment = attachment;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public SecurityAttributes[] getSecurityAttributes() {
		return attributes;
	}

	public void setSecurityAttributes(SecurityAttributes[] attributes) {
		this.attributes = attributes;
	}


	public Object clone() {
		try {
			MessageImpl copy = (MessageImpl)super.clone();
			copy.header = (header == null) ? null : (Header)header.clone();
			copy.attachment = (attachment == null) ? null : (Attachment)attachment.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}


	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		int result = HashCodeUtility.hashCode(0, header == null ? null : header.getMessageType());
		result = HashCodeUtility.hashCode(result, body);
		return HashCodeUtility.hashCode(result, hasAttachment() ? attachment.getPath() : null);
	}


	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		MessageImpl msg = (MessageImpl)obj;
		String type = header == null ? null : header.getMessageType();
		String otherType = msg.header == null ? null : msg.header.getMessageType();
		String path = hasAttachment() ? attachment.getPath() : null;
		String otherPath = msg.hasAttachment() ? msg.attachment.getPath() : null;
		return same(type, otherType) && same(body, msg.body) && same(path, otherPath);
	}


	private static boolean same(Object a, Object b) {
		return (a == null) ? b == null : a.equals(b);
	}


	/**
	 * A WrappedMessage packs the bytes of its inner message's attachment here, before its own
	 * fields are written, so that the attachment travels with it.
	 * @see java.io.Externalizable#writeExternal
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		if (this instanceof WrappedMessage && hasAttachment() && new File(getAttachment().getPath()).isFile()) {
			((WrappedMessage)this).processAttachment(0);
		}
		out.writeLong(MessageImpl.localSerialVersionUID);
		out.writeObject(this.header);
		out.writeObject(this.body);
		out.writeObject(this.attachment);
		out.writeInt(this.priority);
		out.writeObject(this.attributes);
	}


	/**
	 * @see java.io.Externalizable#readExternal
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readLong();
		this.header = (Header)in.readObject();
		this.body = (Body)in.readObject();
		this.attachment = (Attachment)in.readObject();
		this.priority = in.readInt();
		this.attributes = (SecurityAttributes[])in.readObject();
	}

}

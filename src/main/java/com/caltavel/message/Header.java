/*
 * Carries a message's addressing fields. The id and subject are fixed at construction, while the
 * type, sender, recipients and both dates can be changed. The dates stay null until set. clone
 * gives a copy with its own recipients array, so changing the copy's recipients leaves the
 * original alone.
 */
package com.caltavel.message;

import java.io.Serializable;
import java.util.Date;

/**
 * The header of a message. Recipients may be null. The comm stamps the sent date when sending
 * and the received date on receipt; both are null until then.
 */
public class Header implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String messageID;
	private String messageType;
	private String sender;
	private String[] recipients;
	private String subject;
	private Date sentDate;
	private Date receivedDate;


	public Header(String messageID, String messageType, String sender, String[] recipients, String subject) {
		this.messageID = messageID;
		this.messageType = messageType;
		this.sender = sender;
		this.recipients = recipients;
		this.subject = subject;
	}


	public String getMessageID() {
		return messageID;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	/**
	 * Returns the held array itself, so changing its elements changes this header.
	 */
	public String[] getRecipients() {
		return recipients;
	}

	public void setRecipients(String[] recipients) {
		this.recipients = recipients;
	}

	public String getSubject() {
		return subject;
	}

	public Date getSentDate() {
		return sentDate;
	}

	public void setSentDate(Date sentDate) {
		this.sentDate = sentDate;
	}

	public Date getReceivedDate() {
		return receivedDate;
	}

	public void setReceivedDate(Date receivedDate) {
		this.receivedDate = receivedDate;
	}


	public Object clone() {
		try {
			Header copy = (Header)super.clone();
			// Only the array is copied, since its Strings are immutable; a null array stays null.
			copy.recipients = (recipients == null) ? null : recipients.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			// Not reached in practice, because the class implements Cloneable.
			throw new InternalError(e.toString());
		}
	}

}

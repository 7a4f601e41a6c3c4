/*
 * Immutable value object that pairs a mailbox, a message and a type label for MailboxListener
 * implementations. Fields are set only by the constructor, which accepts any values, including
 * null, without checks.
 */
package com.caltavel.mailbox.event;

import com.caltavel.mailbox.Mailbox;
import com.caltavel.message.Message;

/**
 * Event fired by a mailbox, carrying the mailbox, the message and the event type.
 */
public class MailboxEvent {

	/**
	 * Event type labels; compare them with equals, since getType returns whatever string the
	 * constructor was given.
	 */
	public static final String ADDED = "Added";
	public static final String SEND = "Send";
	public static final String FAILED = "Failed";
	public static final String REMOVED = "Removed";
	public static final String REMOVED_DUPE = "Removed Dupe";
	public static final String SENT = "Sent";
	public static final String LOADED = "Loaded";
	public static final String SAVED = "Saved";
	public static final String DONE = "Done";
	public static final String CLEAR = "Clear";
	
	// Private Members
	private Message msg;
	private String type;
	private Mailbox mailbox;

	
	public MailboxEvent(Mailbox mailbox, Message msg, String type) {
		this.mailbox = mailbox;
		this.msg = msg;
		this.type = type;
	}

	
	public Mailbox getMailbox() {
		return this.mailbox;
	}
	
	
	public String getType() {
		return this.type;
	}
	
	
	public Message getMessage() {
		return this.msg;
	}
	

}

/*
 * Holds a group id and the messages added to it, kept in insertion order.
 */
package com.caltavel.message.body.email;

import com.caltavel.message.Message;

import java.util.ArrayList;
import java.util.List;

public class EmailMessageGroup {
	private String id;
	private List messages;
	
	public EmailMessageGroup(String id) {
		this.id = id;
		this.messages = new ArrayList();
	}
	
	public String getID() {
		return id;
	}
	
	public void addMessage(Message message) {
		messages.add(message);
	}
	
	/**
	 * Returns a fresh array each call, so callers changing it do not affect the group.
	 */
	public Message[] getMessages() {
		Message[] msgs = new Message[messages.size()];
		messages.toArray(msgs);
		return msgs;
	}
	
	public String toString() {
		return "id=" + id + "; messages=" + messages;
	}
}

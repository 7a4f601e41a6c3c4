/*
 * Carries an id and an optional message, null for sync requests, from Synchronizer to listeners.
 */
package com.caltavel.sync.event;

import com.caltavel.message.Message;

public class SynchronizeEvent {

	private Message msg;
	private String id;

	public SynchronizeEvent(String id, Message msg) {
		this.id = id;
		this.msg = msg;
	}

	public String getID() {
		return id;
	}

	public Message getMessage() {
		return msg;
	}
}

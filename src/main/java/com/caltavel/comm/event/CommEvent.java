package com.caltavel.comm.event;

import java.util.EventObject;

/**
 * An event of a comm. Types: "STARTING", "STARTED", "FAILED_TO_START", "STOPPING", "STOPPED",
 * "SENDING", "RECEIVING", "IDLE", "FAILED", "FAILED_TO_SEND" (these carry notes);
 * "CONNECTING_TO_PEER", "FAILED_TO_CONNECT_TO_PEER", "SESSION_CLOSED",
 * "UNABLE_TO_RECEIVE_MESSAGES", "UNABLE_TO_SEND_MESSAGES" (these carry the user id).
 */
public class CommEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private String type;
	private String notes;
	private String userID;


	public CommEvent(Object source, String type, String notes, String userID) {
		super(source);
		this.type = type;
		this.notes = notes;
		this.userID = userID;
	}


	public String getType() {
		return type;
	}

	public String getNotes() {
		return notes;
	}

	public String getUserID() {
		return userID;
	}

}

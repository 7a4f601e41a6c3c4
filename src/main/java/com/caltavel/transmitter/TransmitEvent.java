package com.caltavel.transmitter;

import java.util.EventObject;

/**
 * The outcome of one transmission: "SUCCESS", "FAILED" or "TIMED_OUT".
 */
public class TransmitEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private String type;
	private String userID;
	private String messageID;


	public TransmitEvent(Object source, String type, String userID, String messageID) {
		super(source);
		this.type = type;
		this.userID = userID;
		this.messageID = messageID;
	}


	public String getType() {
		return type;
	}

	/**
	 * @return the id of the user the transmitter sends to
	 */
	public String getUserID() {
		return userID;
	}

	public String getMessageID() {
		return messageID;
	}

}

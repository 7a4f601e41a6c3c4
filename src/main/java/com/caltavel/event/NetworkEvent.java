/*
 * Event describing a network state change. It holds the source network, one of the integer codes
 * declared here, and an optional message. toString gives a label for codes one through ten and
 * falls back to Object's default for the rest.
 */
package com.caltavel.event;

import com.caltavel.Network;

public class NetworkEvent {
	public static final int STARTED = 1;
	public static final int STOPPED = 2;
	public static final int RECEIVING = 3;
	public static final int SENDING = 4;
	public static final int IDLE = 5;
	public static final int STARTING = 6;
	public static final int STOPPING = 7;
	public static final int FAILED = 8;
	public static final int FAILED_TO_SEND = 9;
	public static final int FAILED_TO_START = 10;
	public static final int CONNECTING_TO_PEER = 11;
	public static final int FAILED_TO_CONNECT_TO_PEER = 12;
	public static final int SESSION_CLOSED = 13;

	public static final int UNABLE_TO_RECEIVE_MESSAGES = 14;
	public static final int UNABLE_TO_SEND_MESSAGES = 15;

	private Network network;
	private int type;
	private String msg;
		
	public NetworkEvent(Network network, int type) {
		// Uses an empty string rather than null, so getMessage returns "" for events built this
		// way.
		this(network, type, "");
	}
		
	public NetworkEvent(Network network, int type, String msg) {
		this.network = network;
		this.type = type;
		this.msg = msg;
	}

	public Network getNetwork() {
		return network;
	}
	
	public int getType() {
		return type;
	}
	
	public String getMessage() {
		return this.msg;
	}
	
	public String toString() {
		// Codes 11 to 15, such as CONNECTING_TO_PEER and SESSION_CLOSED, have no case and print
		// the default class-and-hash form.
		switch (type) {
			case STARTED:
				return "--- STARTED ---";
			case STOPPED:
				return "--- STOPPED ---";
			case RECEIVING:
				return "--- RECEIVING ---";
			case SENDING:
				return "--- SENDING ---";
			case IDLE:
				return "--- IDLE ---";
			case STARTING:
				return "--- STARTING ---";
			case STOPPING:
				return "--- STOPPING ---";
			case FAILED:
				return "--- FAILED ---";
			case FAILED_TO_SEND:
				return "--- FAILED_TO_SEND ---";
			case FAILED_TO_START:
				return "--- FAILED_TO_START ---";
			default:
				return super.toString();
		}
	}
}

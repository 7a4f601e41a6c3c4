package com.caltavel.message.event;

/**
 * A MessageListener whose callbacks do nothing; subclasses override the ones they need.
 */
public class MessageAdapter implements MessageListener {

	public void messageReceived(MessageEvent e) {
	}

	public void messageAdded(MessageEvent e) {
	}

	public void messageRemoved(MessageEvent e) {
	}

}

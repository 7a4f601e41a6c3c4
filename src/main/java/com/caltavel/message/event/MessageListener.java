/*
 * Callbacks for received, added and removed messages; MessageAdapter gives empty defaults.
 */
package com.caltavel.message.event;

import java.util.EventListener;

public interface MessageListener extends EventListener {

	public void messageReceived(MessageEvent e);

	public void messageAdded(MessageEvent e);

	public void messageRemoved(MessageEvent e);

}

/*
 * Callback interface through which PresenceEvent instances are delivered to interested code.
 */
package com.caltavel.presence.event;

public interface PresenceListener {
	public void presenceEvent(PresenceEvent e);
}

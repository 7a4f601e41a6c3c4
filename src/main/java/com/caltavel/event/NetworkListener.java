/*
 * Listener called with each network event when network state changes.
 */
package com.caltavel.event;

public interface NetworkListener {
	public void networkChanged(NetworkEvent e);
}

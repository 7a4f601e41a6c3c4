/*
 * Stand-in for com.cluck.jxta.presence.PresenceListener, the callback interface of a JXTA
 * presence library that is not served; written from its callers (presence/PresenceManager).
 */
package com.cluck.jxta.presence;

import java.util.HashMap;

public interface PresenceListener {

	/**
	 * Peers found, keyed by e-mail (the public id), with their PresenceData.
	 */
	public void bulkPeerAdd(HashMap peers);

	/**
	 * A peer left or fell silent.
	 */
	public void peerRemoved(PresenceData presenceData);

	/**
	 * A known peer announced another status.
	 */
	public void peerPresenceChanged(PresenceData presenceData);

}

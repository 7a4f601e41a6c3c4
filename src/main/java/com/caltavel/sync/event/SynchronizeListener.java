/*
 * Receives the sync and store events that Synchronizer fires.
 */
package com.caltavel.sync.event;

public interface SynchronizeListener {
	public void sync(SynchronizeEvent e);
	public void store(SynchronizeEvent e);
}

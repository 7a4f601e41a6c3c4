/*
 * Relays sync and store requests to registered SynchronizeListeners, calling each in registration
 * order on the caller's thread; sync sends a null message, store the given one.
 */
package com.caltavel.sync;

import com.caltavel.message.Message;
import com.caltavel.sync.event.SynchronizeEvent;
import com.caltavel.sync.event.SynchronizeListener;

import java.util.ArrayList;
import java.util.List;

public class Synchronizer {

	public static final String SYNC = "sync";
	public static final String STORE = "store";
	public static final String STORED = "stored";

	private List listeners;

	public Synchronizer() {
		listeners = new ArrayList(1);
	}

	/**
	 * A listener added twice is called twice.
	 */
	public void addSynchronizeListener(SynchronizeListener listener) {
		listeners.add(listener);
	}

	public void removeSynchronizeListener(SynchronizeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * type must not be null; any type other than SYNC or STORE, STORED included, reaches no
	 * listener method.
	 */
	public void fireSynchronizeEvent(SynchronizeEvent e, String type) {
		for(int i = 0; i < listeners.size(); i++) {
			SynchronizeListener listener = (SynchronizeListener)listeners.get(i);

			if(type.equals(SYNC)) {
				listener.sync(e);
			} else if(type.equals(STORE)) {
				listener.store(e);
			}
		}
	}

	public void sync(String id) {
		fireSynchronizeEvent(new SynchronizeEvent(id, null), SYNC);
	}

	public void store(String id, Message msg) {
		fireSynchronizeEvent(new SynchronizeEvent(id, msg), STORE);
	}
}

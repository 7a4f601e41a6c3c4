package com.caltavel.comm;

import com.caltavel.comm.event.CommEvent;
import com.caltavel.comm.event.CommEventListener;
import com.caltavel.util.PropertyList;

import java.util.ArrayList;
import java.util.List;

/**
 * The comm event listeners that every comm keeps, and the settings the comms read.
 */
public abstract class AbstractComm implements Comm {

	private List listeners = new ArrayList();


	public synchronized void addCommEventListener(CommEventListener listener) {
		listeners.add(listener);
	}


	/**
	 * Calls every listener, in the order they were added, on the caller's thread.
	 */
	protected void fireCommEvent(String type, String notes, String userID) {
		Object[] targets;
		synchronized (this) {
			targets = listeners.toArray();
		}
		CommEvent e = new CommEvent(this, type, notes, userID);
		for (int i = 0; i < targets.length; i++) {
			((CommEventListener)targets[i]).commEventCallback(e);
		}
	}


	/**
	 * The user's setting, else the application's, else the default.
	 */
	static String setting(String key, String defaultValue) {
		Object value = PropertyList.forUser().get(key, (Object)null);
		if (value == null) {
			value = PropertyList.forApp().get(key, (Object)null);
		}
		return (value == null) ? defaultValue : value.toString();
	}

}

/*
 * Receives each comm's events, called synchronously on the firing thread in the order listeners
 * were added.
 */
package com.caltavel.comm.event;

import java.util.EventListener;

public interface CommEventListener extends EventListener {

	public void commEventCallback(CommEvent e);

}

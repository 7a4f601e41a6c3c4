/*
 * Receives account service model events through a single callback.
 */
package com.caltavel.event;

public interface AccountServiceModelListener {
	public void eventOccured(AccountServiceModelEvent e);
}

/*
 * Listener that answers a confirmation request with true or false.
 */
package com.caltavel.event;

public interface ConfirmationRequestListener {
	public boolean confirmRequest(ConfirmationRequestEvent cre);
}

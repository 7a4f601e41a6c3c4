/*
 * Event carrying only its source, used to ask listeners for confirmation.
 */
package com.caltavel.event;

import java.util.EventObject;

public class ConfirmationRequestEvent extends EventObject {
	public ConfirmationRequestEvent(Object source) {
		super(source);
	}
}

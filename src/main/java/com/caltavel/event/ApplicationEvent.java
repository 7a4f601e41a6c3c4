package com.caltavel.event;

import java.util.EventObject;

/**
 * Sent to the ApplicationListeners when the application has loaded.
 */
public class ApplicationEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public ApplicationEvent(Object source) {
		super(source);
	}
}

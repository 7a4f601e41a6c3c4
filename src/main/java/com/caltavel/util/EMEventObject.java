package com.caltavel.util;

import java.util.EventObject;

/**
 * Base of the events that EMConverter turns into messages.
 */
public class EMEventObject extends EventObject {
	private static final long serialVersionUID = 1L;

	public EMEventObject(Object source) {
		super(source);
	}
}

/*
 * Callback that handles an incoming message event against a data access.
 */
package com.caltavel.dataaccess;

import com.caltavel.message.event.MessageEvent;

public interface MessageDataProcessor {
	public void process(DataAccess dataAccess, MessageEvent event);
}

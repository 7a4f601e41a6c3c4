/*
 * Receives model update events from a Model it is registered with.
 */
package com.caltavel;

import com.caltavel.event.ModelUpdateEvent;

public interface Observer
{
	public void update(ModelUpdateEvent event);
}

/*
 * Observer registry: add, remove and notify observers with a model update event.
 */
package com.caltavel;

import com.caltavel.event.ModelUpdateEvent;

public interface Model
{
	public void addObserver( final Observer observer );

	public void removeObserver( final Observer observer );

	public void notifyObservers( final ModelUpdateEvent event );
}

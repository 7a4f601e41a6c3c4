/*
 * Event that hands NotificationListeners a delivered Notification along with its source and an int
 * type code.
 */
package com.caltavel.notifications.event;

import com.caltavel.notifications.Notification;

import java.util.EventObject;

/**
 * 
 * <p>
 * Tells a NotificationListener that a Notification was delivered.
 * 
 *
 */
public class NotificationEvent extends EventObject {

	/**
	 * Stored as given; this class neither checks nor interprets the code.
	 */
	protected int type;
	protected Notification notification;

	public NotificationEvent(Object source, int type, Notification notification) {
		super(source);
		this.type = type;
		this.notification = notification;
	}

	public int getType() {
		return type;
	}

	public Notification getNotification() {
		return notification;
	}
}

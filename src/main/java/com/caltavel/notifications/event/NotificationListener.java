/*
 * Called once per NotificationEvent that a NotificationService fires to it.
 */
package com.caltavel.notifications.event;

public interface NotificationListener {
	public void notificationCallback(NotificationEvent e);
}

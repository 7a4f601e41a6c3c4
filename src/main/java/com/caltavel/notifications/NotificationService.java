package com.caltavel.notifications;

import com.caltavel.notifications.event.NotificationEvent;
import com.caltavel.notifications.event.NotificationListener;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 
 * <p>
 * A NotificationService holds Notifications and tells its NotificationListeners when one is
 * delivered.
 * 
 *
 */
public abstract class NotificationService {

	/**
	 * Null until the first listener is added.
	 */
	protected List listeners;

	public void addNotificationListener(NotificationListener listener) {
		if(listeners == null) {
			listeners = new CopyOnWriteArrayList();
		}
		listeners.add(listener);
	}

	/**
	 * Delivers the event to each listener in turn, on the calling thread.
	 */
	public void fireNotificationEvent(NotificationEvent e) {
		if(listeners != null) {
			for(Iterator i = listeners.iterator(); i.hasNext();) {
				((NotificationListener)i.next()).notificationCallback(e);
			}
		}
	}

	/**
	 * Delivers one event to the service's listeners on a thread of its own, started by the
	 * constructor.
	 */
	public static class Notify extends Thread {
		protected NotificationService service;
		protected NotificationEvent event;

		public Notify(NotificationService service, NotificationEvent event) {
			super("Notify Thread");
			this.service = service;
			this.event = event;
			start();
		}

		public void run() {
			service.fireNotificationEvent(event);
		}
	}
}

package com.caltavel.notifications.event;

import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.notifications.Notification;

/**
 * 
 * <p>
 * This NotificationEvent will actually contain both the Notification and the DataAccessEvent
 * that triggered the notification.  This way whoever uses the event and check the DataAccessEvent
 * to find out exactly what is going on.
 * 
 *
 */
public class AlertEvent extends NotificationEvent {

	protected DataAccessEvent dae;
	
	public AlertEvent(Object source, Notification notification, DataAccessEvent dae) {
		// The event type comes from the data access event, not from the notification. dae must not
		// be null.
		super(source, dae.getType(), notification);
		this.dae = dae;
	}
	
	/** 
	 * Get the DataAccessEvent that triggered the AlertEvent
	 * @return dae The DataAccessEvent that was responsible for creating the AlertEvent. 
	 */
	public DataAccessEvent getDataAccessEvent() {
		return dae;
	}
}

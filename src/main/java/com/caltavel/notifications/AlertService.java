package com.caltavel.notifications;

import com.caltavel.concept.Concept;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.dataaccess.event.DataAccessEventListener;
import com.caltavel.notifications.event.AlertEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * <p>
 * An AlertService is a NotificationService, which notifies ConceptListeners if a concept he/she is listening
 * to gets changed.  
 * 
 *
 */
public class AlertService extends NotificationService implements DataAccessEventListener {

	private static final Logger LOG = Logger.getLogger(AlertService.class);
	/**
	 * Maps an Integer event type to the List of alerts for that type.
	 */
	protected Map notifications = new HashMap();

	/**
	 * Add a new Alert to the AlertService.
	 */
	public void addNotification(Notification notification) {
		// Throws ClassCastException for anything that is not an Alert.
		put((Alert)notification);
	}
	
	/**
	 * Remove an alert from the list.
	 * @param notification The Alert to be removed.
	 */
	public void removeNotification(Notification notification) {
		Alert alert = (Alert)notification;
		int type = alert.getEventType();
		List alerts = getNotificationsForType(type);
		if(alerts != null) {
			// Removing the last alert leaves an empty list under its type, so containsType stays
			// true and size still counts that type.
			alerts.remove(alert);
		}
	}
	
	/**
	 * USE PUT(Alert alert) instead;
	 * @param notifications
	 */
	public void addNotifications(List notifications) {
	}
	
	/**
	 * USE PUT(Alert alert) instead;
	 * @param notifications
	 */
	public void setNotifications(List notifications) {
	}
	
	public List getNotifications() {
		// Each element is a per-type List of alerts, not a single alert.
		return new ArrayList(notifications.values());
	}
	
	/**
	 * Get the number of event types that have alerts in this AlertService.
	 */
	public int size() {
		return notifications.size();
	}
	
	/**
	 * Check to see whether or not the AlertService is empty.
	 */
	public boolean isEmpty() {
		return notifications.isEmpty();
	}
	
	public List getNotificationsForType(int type) {
		return (List)notifications.get(createTypeKey(type));
	}
	
	protected void put(Alert alert) {
		int type = alert.getEventType();
		List alerts = getNotificationsForType(type);
		if(alerts == null) {
			alerts = new ArrayList();
		}
		alerts.add(alert);
		notifications.put(createTypeKey(type), alerts);
	}
	
	protected Object createTypeKey(int type) {
		// Integer keys let equal type values find the same map entry.
		return new Integer(type);
	}
	
	protected boolean containsType(int type) {
		return notifications.containsKey(createTypeKey(type));
	}
	
	public void dataAccessCallback(DataAccessEvent e) {
		if(containsType(e.getType())) {
			
			if(!isEmpty()) {
				
				List alerts = getNotificationsForType(e.getType());
				int size = alerts.size();
				for(int i=0; i<size; i++) {
					
					Notification notification = (Notification)alerts.get(i);
					// Each matching alert gets its own event and its own delivery time.
					if(canNotify((Alert)notification, e)) {
						notification.setDeliveryTime(Calendar.getInstance().getTimeInMillis());
						// build the event here since there might be multiple events
						// being notified about at once.
						fireNotificationEvent(new AlertEvent(this, notification, e));
					}
				}
				
			}
		}
	}
	
	/**
	 * This method checks whether the given alert matches the data access event.
	 * 
	 * @param e The data access event that may trigger the alert.
	 */
	public boolean canNotify(Alert alert, DataAccessEvent e) {
		
		// check to see if the alert event type matches the type of data access event	
		boolean result = alert.eventTypeEquals(e.getType());
		
		Concept concept = alert.getConcept();
		if(concept != null) {
			// When the alert has a concept, this replaces the type check, so only equality with
			// the event source decides.
			result = concept.equals(e.getSource());
		}
		
		return result;
	}
}

package com.caltavel;

import com.caltavel.dataaccess.DataAccess;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.dataaccess.event.DataAccessEventListener;
import com.caltavel.notifications.Alarm;
import com.caltavel.notifications.AlarmService;
import com.caltavel.notifications.Alert;
import com.caltavel.notifications.AlertService;
import com.caltavel.notifications.Notification;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A Facade for the notifications subsystem: the alarm service, whose thread delivers each alarm
 * at its time, and the alert service, which raises the alerts on the data access events. Both
 * start with the alarms and alerts stored against the concepts and follow those added and removed
 * later. Their events go to the NotificationListeners added to each service.
 */
public class Notifications {

	private static transient Logger LOG = Logger.getLogger(Notifications.class);
	private DataServices ds;
	protected AlarmService alarmService;
	protected AlertService alertService;


	/**
	 * The notifications need only the data services; the network and user services go unused.
	 */
	public Notifications(Network network, DataServices ds, UserServices userServices) {
		this.ds = ds;
	}


	/**
	 * Start the notifications subsystem on the current DataAccess. Starting again (a restart)
	 * stops the alarm thread of the last start.
	 */
	public void start() {
		if (alarmService != null) {
			alarmService.stop();
		}
		DataAccess da = ds.getDataAccess();
		alarmService = new AlarmService();
		// the alarm thread copies the list while the data access thread adds to it
		alarmService.setNotifications(Collections.synchronizedList(da.select().query(Alarm.class, "")));
		alertService = new AlertService();
		List alerts = da.select().query(Alert.class, "");
		for (int i = 0; i < alerts.size(); i++) {
			alertService.addNotification((Alert) alerts.get(i));
		}
		da.addDataAccessListener(alertService);
		da.addDataAccessListener(new StoredNotificationsController());
		alarmService.start();
		LOG.info("Notifications started: " + alarmService.size() + " alarms, alerts on " + alertService.size() + " event types");
	}


	/**
	 * Keeps the services in step with the alarms and alerts added to and removed from concepts.
	 */
	protected class StoredNotificationsController implements DataAccessEventListener {
		public void dataAccessCallback(DataAccessEvent e) {
			switch (e.getType()) {
			case DataAccessConstants.ADD_ALERT:
				alertService.addNotification((Notification) e.getValue());
				break;
			case DataAccessConstants.ADD_ALARM:
				alarmService.addNotification((Notification) e.getValue());
				break;
			case DataAccessConstants.REMOVE_ALERT:
				alertService.removeNotification((Notification) e.getValue());
				break;
			case DataAccessConstants.REMOVE_ALARM:
				alarmService.removeNotification((Notification) e.getValue());
				break;
			}
		}
	}
}

package com.caltavel.notifications;

import com.caltavel.util.GUIDFactory;

/**
 * 
 * <p>
 * A factory for creating the various Notification objects.
 * 
 *
 */
public class NotificationFactory {

	/**
	 * Creates a default Alert object 
	 * @return Alert
	 */
	public static Alert createAlert(int eventType) {
		// The default alert has an empty display name and an empty note, and it is permanent.
		return createAlert("", "", true, eventType);
	}
	
	/**
	 * Creates an Alert object.  
	 * @param displayName - The displayName of this alert
	 * @param note - Comments about this alert
	 * @param isPermanent - Is this a permanent alert or is will it get deleted after the event has been delivered.
	 * @param eventType - The type of event (via DataAccess) you wish to be alerted on as specified in DataAccessEvent.
	 * @return Alert
	 */
	public static Alert createAlert(String displayName, String note, boolean isPermanent, int eventType) {
		// Each call draws a new ID from GUIDFactory, so two alerts built from the same arguments
		// are still separate objects.
		return new Alert(createID(), displayName, note, isPermanent, eventType);
	}

	/**
	 * Creates an Alarm object.  
	 * @param displayName - The displayName of this alarm
	 * @param note - Comments about this alarm
	 * @param time - The time this alarm goes off
	 * @param isRecurring - Is this alarm going to reoccur.
	 * @param interval - At what interval are you going to be delivered this alert.
	 * @param period - The amount of times to deliver this alarm.
	 * @param noticeInterval - An ideal interval to get a simple notice of the alarm 
	 * (used in unison with noticePeriod to give you something like every 5 minutes).
	 * @param noticePeriod - The amount of times to deliver this notice.
	 * @return Alarm The Alarm object.
	 */
	public static Alarm createAlarm(String displayName, String note, long time, boolean isRecurring, 
			int interval, int period, int noticeInterval, int noticePeriod) {
		
		// Arguments are passed on in the order they are declared. Swapping the int parameters
		// would silently change the alarm's meaning.
		return new Alarm(createID(), displayName, note, time, isRecurring, interval, period, noticeInterval, noticePeriod);
	}

	private static String createID() {
		return GUIDFactory.createGUID();
	}
}

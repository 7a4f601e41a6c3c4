package com.caltavel.notifications;

import com.caltavel.notifications.event.NotificationEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 
 * <p>
 * An AlarmService is a NotificationService, which runs a thread which notifies AlarmListeners at the 
 * designated time when the alarm is due to go off.
 * 
 *
 */
public class AlarmService extends NotificationService {

	/**
	 * The alarm thread reads this list once a second and copies it before each pass, so adds and
	 * removes from other threads do not shift its indexes mid-pass.
	 */
	private static final Logger LOG = Logger.getLogger(AlarmService.class);
	protected AlarmThread alarmThread;
	protected boolean halt = false;
	protected List notifications = new ArrayList();
	
	/**
	 * Add a new Notification to the AlarmService.
	 */
	public void addNotification(Notification notification) {
		notifications.add(notification);
	}
	
	/**
	 * Remove a Notification from the AlarmService.
	 * @param notification The Notification to be removed.
	 */
	public void removeNotification(Notification notification){
		notifications.remove(notification);
	}
	
	/**
	 * Add a List of Notifications to the AlarmService.
	 */
	public void addNotifications(List notifications) {
		this.notifications.addAll(notifications);
	}
	
	/**
	 * Clear the current List out and replace it with a new one.
	 * @param notifications The List of Notifications to replace the current list.
	 */
	public void setNotifications(List notifications) {
		// The caller's list becomes the live list, so later add and remove calls change the
		// caller's list too.
		this.notifications = notifications;
	}
	
	public Notification getNotification(int index) {
		try {
			// Any exception from get, including an index out of range, yields null.
			return (Notification)notifications.get(index);
		} catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * Get all of the Notifications for the AlarmService.
	 * @return A List of all of the Alarms.
	 */
	public List getNotifications() {
		return notifications;
	}
	
	/**
	 * Get the number of Notifications for this AlarmService.
	 */
	public int size() {
		return notifications.size();
	}
	
	/**
	 * Check to see whether or not the AlarmService is empty.
	 */
	public boolean isEmpty() {
		return notifications.isEmpty();
	}
		
	/**
	 * Only raises the flag. The thread leaves its loop after the current sleep and pass, then
	 * clears the flag itself.
	 */
	public void stop() {
		this.halt = true;
	}
	
	public void start() {
		// While halt is set, which is after stop() and until the old thread has exited, start()
		// does nothing.
		if (!halt) {
			alarmThread = new AlarmThread();
			alarmThread.start();
		}
	}
	
	class AlarmThread extends Thread {
		
		public AlarmThread() {
			super("Alarm Service Thread");
		}
		
		public void run() {
				
				LOG.info("--------- STARTED THE ALARMS NOTIFIER ---------");
				while(!halt) { 
					
					try {
						// Polls once a second, so an alarm goes off up to about a second after its
						// time.
						sleep(1000);
					} catch(Exception e) { 
					}
									
					if(!isEmpty()) {
						
						// make a copy of the public list in case it changes
						List alarms = new ArrayList();
						alarms.addAll(getNotifications());
						int size = alarms.size();
						for(int i=0; i<size; i++) {
							
							Notification notification = (Notification)alarms.get(i);
							// type 2 is an alarm
							if(notification.getType() == 2) {
							
								if(canNotify((Alarm)notification, Calendar.getInstance().getTime())) {
									if(listeners != null) {
										// Set before the event is built, so listeners see the
										// delivery time.
										notification.setDeliveryTime(Calendar.getInstance().getTimeInMillis());
										// build the event here since there might be multiple events
										// being notified about at once.
										new NotificationService.Notify(AlarmService.this, new NotificationEvent(this, notification.getType(), notification));
									}
								}
							}
						}
					}
				}
				// Clearing the flag here lets a later start() launch a fresh thread.
				halt = false;
		}
	}
	
	/**
	 * This method checks whether the given alarm needs to go off at this time.
	 * 
	 * @param now The current time, which is used to determine whether
	 * the alarm needs to go off.
	 */
	public boolean canNotify(Alarm alarm, Date now) {
		
		// a non-recurring alarm that has been delivered does not go off again
		if(alarm.getDeliveryTime() != 0 && !alarm.isRecurring()) {
			return false;
		}
		
		// Due when its time is at or before now. For example, time 5000 with now 5000 gives true.
		return (alarm.getTime() <= now.getTime());
	}
}

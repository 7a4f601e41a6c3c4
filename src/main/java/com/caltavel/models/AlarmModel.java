/*
 * Notification model that holds one Alarm; its subject and message setters ignore their text.
 */
package com.caltavel.models;

import com.caltavel.notifications.Alarm;

public class AlarmModel extends NotificationModel {

	private Alarm alarm;

	public void setAlarm(Alarm alarm) {
		this.alarm = alarm;
	}

	public Alarm getAlarm() {
		return alarm;
	}

	public void setSubject(String text) {

	}

	public void setMessage(String text) {

	}
}

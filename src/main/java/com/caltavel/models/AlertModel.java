/*
 * Notification model that holds one Alert; its subject and message setters ignore their text.
 */
package com.caltavel.models;

import com.caltavel.notifications.Alert;

public class AlertModel extends NotificationModel {

	private Alert alert;

	public void setAlert(Alert alert) {
		this.alert = alert;
	}

	public Alert getAlert() {
		return alert;
	}

	public void setSubject(String text) {

	}

	public void setMessage(String text) {

	}
}

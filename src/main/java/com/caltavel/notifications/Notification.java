package com.caltavel.notifications;

/**
 * 
 * <p>
 * What the notification services deliver: an alarm at a time, or an alert on a data access event.
 * The delivery time is 0 until the notification has been delivered.
 * 
 *
 */
public abstract class Notification {

	protected String id;
	protected String displayName;
	protected String note;
	protected long deliveryTime;

	protected Notification(String id, String displayName, String note) {
		this.id = id;
		this.displayName = displayName;
		this.note = note;
	}

	/**
	 * 1 is an alert, 2 an alarm.
	 */
	public abstract int getType();

	public long getDeliveryTime() {
		return deliveryTime;
	}

	public void setDeliveryTime(long deliveryTime) {
		this.deliveryTime = deliveryTime;
	}
}

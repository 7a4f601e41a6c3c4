package com.caltavel.notifications;

/**
 * 
 * <p>
 * A Notification that goes off at its time; the parameters are described in NotificationFactory.
 * 
 *
 */
public class Alarm extends Notification {

	protected long time;
	protected boolean isRecurring;
	protected int interval;
	protected int period;
	protected int noticeInterval;
	protected int noticePeriod;

	public Alarm(String id, String displayName, String note, long time, boolean isRecurring,
			int interval, int period, int noticeInterval, int noticePeriod) {
		super(id, displayName, note);
		this.time = time;
		this.isRecurring = isRecurring;
		this.interval = interval;
		this.period = period;
		this.noticeInterval = noticeInterval;
		this.noticePeriod = noticePeriod;
	}

	public int getType() {
		return 2;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public boolean isRecurring() {
		return isRecurring;
	}

	/**
	 * The message is the alarm's note.
	 */
	public void setMessage(String message) {
		this.note = message;
	}
}

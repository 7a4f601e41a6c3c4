package com.caltavel.notifications;

import com.caltavel.concept.Concept;

/**
 * 
 * <p>
 * A Notification raised when the DataAccess fires an event of its type. Once added to a concept
 * it is raised only by events whose source is that concept.
 * 
 *
 */
public class Alert extends Notification {

	protected boolean isPermanent;
	protected int eventType;
	protected Concept concept;

	public Alert(String id, String displayName, String note, boolean isPermanent, int eventType) {
		super(id, displayName, note);
		this.isPermanent = isPermanent;
		this.eventType = eventType;
	}

	public int getType() {
		return 1;
	}

	public int getEventType() {
		return eventType;
	}

	public boolean eventTypeEquals(int type) {
		return eventType == type;
	}

	/**
	 * The concept the alert was added to, or null.
	 */
	public Concept getConcept() {
		return concept;
	}

	public void setConcept(Concept concept) {
		this.concept = concept;
	}
}

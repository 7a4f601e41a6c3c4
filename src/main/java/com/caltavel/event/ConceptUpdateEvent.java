/*
 * Model update event naming the concept that changed, an integer update type, and whether the
 * request came from the local side.
 */
package com.caltavel.event;

import com.caltavel.Model;
import com.caltavel.concept.Concept;

public class ConceptUpdateEvent extends ModelUpdateEvent {
	private Concept concept;
	private int type;
	private boolean isRequesterLocal;

	public ConceptUpdateEvent (Model model, Concept c,  int t) {
		// The three-argument form always marks the requester as local.
		this(model, c, t, true);
	}
	
	public ConceptUpdateEvent (Model model, Concept c,  int t, boolean isRequesterLocal) {
		super(model);
		concept = c;
		type = t;
		this.isRequesterLocal = isRequesterLocal;
	}

	public Concept getConcept() {
		return concept;
	}

	/** 
	 * @see com.caltavel.event.ModelUpdateEvent#getType()
	 */
	public int getType() {
		return type;
	}
	
	public boolean isRequesterLocal() {
		return isRequesterLocal;
	}
}

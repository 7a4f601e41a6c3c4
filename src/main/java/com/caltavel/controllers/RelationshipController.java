/*
 * Controller for a relationship between a primary and a secondary concept, with a numeric
 * relationship type.
 */
package com.caltavel.controllers;

import com.caltavel.concept.Concept;

public class RelationshipController extends ConceptController {
	public RelationshipController() {
	}

	public void setPrimaryNode(Concept primary) {
	}

	public void setSecondaryNode(Concept secondary) {
	}

	public void setRelationshipType(int type) {
	}
}

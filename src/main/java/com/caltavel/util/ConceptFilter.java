/*
 * Declares a filter that maps one concept to another and can be reset.
 */
package com.caltavel.util;

import com.caltavel.concept.Concept;

public interface ConceptFilter {
	public Concept applyFilter(Concept c);
	public void reset();

}

package com.caltavel.util;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Filter that insures that the resulting set of concepts in the filtered
 * list will contain only unique concepts. Uniqueness is determined
 * by comparing the concepts (via the equals method). Child nodes are
 * replaced by the concept they wrap. The first instance of a concept is
 * returned; subsequent instances that are encountered are filtered out
 * (never appear in the list).
 */
public class UniqueNodeFilter implements ConceptFilter {

    /**
     * Keeps state between calls, so it must be reset before each new list is built.
     */
    private static transient Logger LOG = Logger.getLogger(UniqueNodeFilter.class); 

    private List concepts = new ArrayList(); 

    public UniqueNodeFilter() {}

    /**
     * Only returns unique concepts. Uniqueness is determined by the
     * equals method of the concept object.
     */
    public Concept applyFilter(Concept concept) {
        // 1004 is the Child node type
        if (concept.getType() == 1004)
            concept = ((Child)concept).getConcept();

        // Equality uses equals and a linear scan, so n concepts cost about n squared comparisons.
        // The first one seen is kept. concept must not be null.
        if (!concepts.contains(concept)) {
            concepts.add(concept);
            return concept;
        }
        return null;
    }

    /**
     * Resets the filter.
     */
    public void reset() {
        // FilteredNodeList calls this at the start of every createList.
        concepts.clear();
    }
}

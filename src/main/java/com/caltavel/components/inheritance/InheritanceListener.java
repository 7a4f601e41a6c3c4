/*
 * Asks whether an inherited ACL change should reach one concept.
 */
package com.caltavel.components.inheritance;

import com.caltavel.concept.Concept;

public interface InheritanceListener {
    public int applyAclChangeTo(Concept concept, int eventType);
}//end interface InheritanceListener

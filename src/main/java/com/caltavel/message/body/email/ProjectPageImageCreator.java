/*
 * Gives the image name to attach for a project page, as ProjectPagesChanged uses it.
 */
package com.caltavel.message.body.email;

import com.caltavel.concept.Concept;

public interface ProjectPageImageCreator {
	public String getImageName(Concept page);
}

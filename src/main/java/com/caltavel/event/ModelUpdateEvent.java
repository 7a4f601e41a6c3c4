/*
 * Base update event holding the model that changed. Subclasses override getType, and the defaults
 * give a null ID and type zero.
 */
package com.caltavel.event;

import com.caltavel.Model;
import com.caltavel.dataaccess.DataAccessConstants;

public class ModelUpdateEvent implements DataAccessConstants {
	private Model model;

	public ModelUpdateEvent(Model model) {
		this.model = model;
	}

	public Model getModel() {
		return model;
	}
	
	public String getID() {
		return null;
	}

	public int getType() {
		return 0;
	}
}

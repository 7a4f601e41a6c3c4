package com.caltavel.controllers;

import com.caltavel.concept.Concept;
import com.caltavel.concept.Task;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.models.ConceptModel;

/**
 * Controller for a task. Sharing is requested by firing a data access event.
 */
public class TaskController extends SharedConceptController {
	public TaskController(ConceptModel model) {
		super(model);
	}

	public TaskController(ConceptController c) {
		this(new ConceptModel(c.model.getDataServices(), null));
	}

	public void setTask(Task task) {
		getConceptModel().setConcept(task);
	}

	/**
	 * Fires event code 953 with the given concept as target. unshareWith fires 956.
	 */
	public void shareWith(Concept concept) {
		getConceptModel().getDataAccess().fireDataAccessEvent(
			new DataAccessEvent(getConceptModel().getDataAccess(), getConceptModel().getLocalUser(), getConceptModel().getConcept(), 953, concept, null, false));
	}

	public void unshareWith(Concept concept) {
		getConceptModel().getDataAccess().fireDataAccessEvent(
			new DataAccessEvent(getConceptModel().getDataAccess(), getConceptModel().getLocalUser(), getConceptModel().getConcept(), 956, concept, null, false));
	}
}

/*
 * Controller for a task concept. Sharing and unsharing are announced by firing a DataAccessEvent
 * through the model's data access, tagged SHARE_TASK or UNSHARE_TASK and carrying the local user,
 * the task and the target concept.
 */
package com.caltavel.controllers;

import com.caltavel.concept.Concept;
import com.caltavel.concept.Task;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.models.ConceptModel;

public class TaskController extends SharedConceptController {
	public TaskController(ConceptModel model) {
		super(model);
	}

	public TaskController(ConceptController c) {
		this(new ConceptModel(c.model.getDataServices(), null));
	}

	public void setTask(Task task) {
		// Makes the task the concept that shareWith and unshareWith report as their subject.
		getConceptModel().setConcept(task);
	}

	public void shareWith(Concept concept) {
		getConceptModel().getDataAccess().fireDataAccessEvent(
			new DataAccessEvent(getConceptModel().getDataAccess(), getConceptModel().getLocalUser(), getConceptModel().getConcept(), DataAccessConstants.SHARE_TASK, concept, null, false));
	}

	public void unshareWith(Concept concept) {
		getConceptModel().getDataAccess().fireDataAccessEvent(
			new DataAccessEvent(getConceptModel().getDataAccess(), getConceptModel().getLocalUser(), getConceptModel().getConcept(), DataAccessConstants.UNSHARE_TASK, concept, null, false));
	}
}

/*
 * Controller for a remark concept. Sharing and unsharing are not applied here. Instead they are
 * announced by firing a DataAccessEvent through the model's data access, tagged SHARE_REMARK or
 * UNSHARE_REMARK and carrying the local user, the remark and the target concept.
 */
package com.caltavel.controllers;

import com.caltavel.concept.Concept;
import com.caltavel.concept.Remark;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.models.ConceptModel;

public class RemarkController extends SharedConceptController {
	public RemarkController(ConceptModel model) {
		// Installs the model through setModel rather than the superclass constructor.
		setModel(model);
	}
	
	public RemarkController(ConceptController c) {
		this(new ConceptModel(c.model.getDataServices(), null));
	}

	public Remark getRemark() {
		// Throws ClassCastException if the model's concept is not a Remark.
		return (Remark)model.getConcept();
	}

	public void shareWith(Concept concept) {
		getConceptModel().getDataAccess().fireDataAccessEvent(
			new DataAccessEvent(getConceptModel().getDataAccess(), getConceptModel().getLocalUser(), getConceptModel().getConcept(), DataAccessConstants.SHARE_REMARK, concept, null, false));
	}

	public void unshareWith(Concept concept) {
		getConceptModel().getDataAccess().fireDataAccessEvent(
			new DataAccessEvent(getConceptModel().getDataAccess(), getConceptModel().getLocalUser(), getConceptModel().getConcept(), DataAccessConstants.UNSHARE_REMARK, concept, null, false));
	}
}

/*
 * Base for controllers of concepts whose access can be shared. Subclasses supply shareWith and
 * unshareWith, while this class checks ownership and compares access lists. getMissingUsers lists
 * entries in another concept's ACL whose principals are absent from this concept's ACL, and
 * isShareComplete is true when that list is empty.
 */
package com.caltavel.controllers;

import com.caltavel.concept.Concept;
import com.caltavel.models.ConceptModel;
import com.caltavel.security.acl.AclEntry;

import java.util.ArrayList;
import java.util.List;

public abstract class SharedConceptController extends ConceptController {
	/**
	 * One list reused across calls. Each getMissingUsers call clears and refills it, so a list
	 * returned earlier changes on the next call.
	 */
	private List missingSharedUsers = null;

	public SharedConceptController() {
		super();
	}

	public SharedConceptController(ConceptModel model) {
		super(model);
	}

	public SharedConceptController(ConceptController c) {
		this(new ConceptModel(c.model.getDataServices(), null));
	}

	public boolean canShare() {
		// Only the owner, matched by the local user's ID, may share.
		return getConceptModel().getConcept().isOwner(getConceptModel().getLocalUser().getID());
	}

	/**
	 * Sharing with a concept puts that concept in this one's access list.
	 */
	public boolean isSharedWith(Concept concept) {
		// Also needs isPublic(), so a non-public concept reports false even when the entry exists.
		return isPublic() && getConceptModel().getConcept().getAcl().hasEntry(concept.getID());
	}

	public boolean isShareComplete(Concept concept) {
		return getMissingUsers(concept).isEmpty();
	}

	public List getMissingUsers(Concept concept) {
		if (missingSharedUsers == null) {
			missingSharedUsers = new ArrayList();
		}

		missingSharedUsers.clear();

		AclEntry[] projectEntries = concept.getAcl().getEntries();

		for (int i = 0; i < projectEntries.length; i++) {
			AclEntry entry = projectEntries[i];

			if (!getConceptModel().getConcept().getAcl().hasEntry(entry.getPrincipal().getID())) {
				missingSharedUsers.add(entry);
			}
		}

		return missingSharedUsers;
	}

	public abstract void shareWith(Concept concept);

	public abstract void unshareWith(Concept concept);
}

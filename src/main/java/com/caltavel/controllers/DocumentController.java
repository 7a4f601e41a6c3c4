/*
 * Adds document operations to the shared-concept controller, all acting on the document held by a
 * DocumentModel. Versioning, rollback and draft or version removal are passed to the model.
 * Sharing and unsharing are announced as SHARE_DOCUMENT and UNSHARE_DOCUMENT data access events
 * naming the local user, the current document and the target concept. Opening a draft or version
 * reuses ConceptController.openFile, so the call blocks until the launched process exits.
 */
package com.caltavel.controllers;

import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.models.DocumentModel;
import com.caltavel.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.MissingResourceException;

public class DocumentController extends SharedConceptController
{
	public DocumentController(DocumentModel model)
	{
		super(model);
	}
	
	/**
	 * Reuses only the other controller's data services; the new DocumentModel starts with no
	 * document.
	 */
	public DocumentController(ConceptController controller)
	{
		this(new DocumentModel(controller.model.getDataServices(), null));
	}
	
	// getters and setters

	public DocumentModel getDocumentModel() {return (DocumentModel)getModel();}
	
	public void setDocument(Document doc)
	{
		getDocumentModel().setConcept(doc);
	}
	
	public void setDocumentPath(File file)
	{
		getDocumentModel().setDocumentPath(file);
	}
	
	
	// update service methods
	
	public boolean isVersionable()
	{
		return getDocumentModel().isVersionable();
	}
	
	public void shareWith(Concept concept)
	{
	    // Only fires the event; this method itself makes no change to the model.
	    getConceptModel().getDataAccess().fireDataAccessEvent(
	            new DataAccessEvent(
	                    getConceptModel().getDataAccess(), 
	                    getConceptModel().getLocalUser(), 
	                    getConceptModel().getConcept(), 
	                    DataAccessConstants.SHARE_DOCUMENT, 
	                    concept, 
	                    null, 
	                    false));
	}
	
	public void unshareWith(Concept concept)
	{
	    getConceptModel().getDataAccess().fireDataAccessEvent(
	            new DataAccessEvent(
	                    getConceptModel().getDataAccess(), 
	                    getConceptModel().getLocalUser(), 
	                    getConceptModel().getConcept(), 
	                    DataAccessConstants.UNSHARE_DOCUMENT, 
	                    concept, 
	                    null, 
	                    false));
	}
	
	public void version()
	{
		getDocumentModel().version();
	}
	
	public void rollback() throws MissingResourceException
	{
		getDocumentModel().rollback();
	}

	public void rollback(int versionNum) throws MissingResourceException
	{
		getDocumentModel().rollback(versionNum);
	}
	
	public void removeDraft(File draft)
	{
		getDocumentModel().removeDraft(draft);
	}
	
	public void removeVersion(File version)
	{
		getDocumentModel().removeVersion(version);
	}
	
	/**
	 * Passes f and the current document's resolved draft file to Utilities.copy. Returns true only
	 * when f is non-null, the document path resolves, both files exist and the copy returns a
	 * file; returns false on an IOException or when any of these is missing.
	 */
	public boolean updateDraftToFile(File f)
	{
		if (f != null)
		{
			Document doc = getDocumentModel().getDocument();
			File draft = Utilities.resolveLink(doc.getDocumentPath());
			if (draft != null)
			{
				File copy = null;
				try
				{
					if (f.exists() && draft.exists())
					{
						copy = Utilities.copy(f, draft);
					}
				}
				catch (IOException e)
				{
					return false;
				}
				if (copy != null)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	public int openVersionOrDraft(File file)
	{
		// Opens read-only by passing true to openFile, which blocks until the launched process
		// exits and returns its exit value, or -1.
		return openFile(file.getAbsolutePath(), true);
	}

	public int openVersionOrDraft(String path)
	{
		return openFile(path, true);
	}
	
	/**
	 * Builds a new controller on a fresh DocumentModel over the same data services; the current
	 * document is not copied.
	 */
	public Object clone()
	{
		return new DocumentController(new DocumentModel(model.getDataServices(), null));
	}
}

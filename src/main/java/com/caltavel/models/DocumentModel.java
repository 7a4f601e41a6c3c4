package com.caltavel.models;

import com.caltavel.DataServices;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.versioning.DocVersioning;
import com.caltavel.versioning.Draft;

import java.io.File;
import java.util.List;
import java.util.MissingResourceException;

import org.apache.log4j.Logger;

/**
 * DocumentModel is the single point of access for document functionality.
 */
public class DocumentModel extends ConceptModel
{
	/**
	 * Not static final, but nothing in this class reassigns it.
	 */
	private static transient Logger LOG = Logger.getLogger(DocumentModel.class);
	private static final File[] EMPTY_FILE_ARRAY = new File[0];
	/**
	 * Created lazily by getVersionController. It stays null until then, and again after creation
	 * or a document reset fails.
	 */
	private DocVersioning versionController;

	public DocumentModel(DataServices ds, Document document)
	{
		super(ds, document);
	}

	/**
	 * Returns the DocVersioning object for the document, creating it on first use.
	 * Returns null if it could not be created.
	 */
	public DocVersioning getVersionController()
	{
		// Any failure during creation leaves the field null. The next call retries, and until then
		// isVersionable reports false.
		try
		{
			if (versionController == null) versionController = new DocVersioning(getDocument(), getDataServices().getDataAccess(), getLocalUser());
		}
		catch (Exception e)
		{
			versionController = null;
		}
		return versionController;
	}

	/** Overrides ConceptModel's version. Resets the document on the version controller. */
	public void setConcept(Concept c)
	{
		super.setConcept(c);
		// Only an existing controller is repointed. If none was built yet, getVersionController
		// creates one for the new concept on demand.
		if (versionController != null)
		{
			try
			{
				versionController.setDocument(getDocument());
			}
			catch (Exception e)
			{
				// Dropping the controller makes the next getVersionController call build a fresh
				// one for the current document.
				versionController = null;
			}
		}
	}

	/**
	 * Sets the document path and title from the given file, if the file exists.
	 * A documentPath change is submitted only when the path differs from the current one.
	 */
	public void setDocumentPath(File file)
	{
		LOG.info("Set Doc Path");
		// A missing file leaves both the path and the title unchanged.
		if (!file.exists())
		{
			return;
		}
		// An identical path submits no change, but the title is still set every time. Assumes the
		// current document path is non-null.
		if (!getConcept().getDocumentPath().equals(file.getPath()))
		{
			change().documentPath(getLocalUser(), getConcept(), file.getPath());
		}
		// Goes to super because this class's own setTitle does nothing.
		super.setTitle(file.getName());
	}

	public void setDocumentPath(String path)
	{
		setDocumentPath(new File(path));
	}

	/**
	 * Not supported.
	 */
	public void setTitle(String title)
	{
	}

	public Document getDocument()
	{
		return (Document) getConcept();
	}

	/**
	 * Calling this may create the version controller as a side effect.
	 */
	public boolean isVersionable()
	{
		return (getVersionController() != null);
	}

	/** Get a list of all of the drafts for the document that the model is holding. */
	public List getDrafts()
	{
		if (isVersionable())
		{
			return getVersionController().getDrafts();
		}
		// The list and draft getters return null when the document is not versionable, while the
		// File[] getters return an empty array.
		return null;
	}

	public List getVersions()
	{
		if (isVersionable())
		{
			return getVersionController().getVersions();
		}
		return null;
	}

	/** Get the local draft of the document. */
	public Draft getLocalDraft()
	{
		if (isVersionable())
		{
			return getVersionController().getLocalDraft();
		}
		return null;
	}

	public Draft getOwnersDraft()
	{
		if (isVersionable())
		{
			return getVersionController().getOwnersDraft();
		}
		return null;
	}

	public Draft getDraftFor(String user)
	{
		if (isVersionable())
		{
			return getVersionController().getDraft(user);
		}
		return null;
	}

	public File getDraftsDirectory()
	{
		if (isVersionable())
		{
			return getVersionController().getDraftsDirectory();
		}
		return null;
	}

	public File getVersionsDirectory()
	{
		if (isVersionable())
		{
			return getVersionController().getVersionsDirectory();
		}
		return null;
	}

	public File[] getDraftFiles()
	{
		if (isVersionable())
		{
			return getVersionController().getAllDrafts();
		}
		// Callers get an empty array rather than null when there is no version controller.
		return EMPTY_FILE_ARRAY;
	}

	public File[] getVersionFiles()
	{
		if (isVersionable())
		{
			return getVersionController().getAllVersions();
		}
		return EMPTY_FILE_ARRAY;
	}

	/** Creates a new version of the document. */
	public void version()
	{
		if (isVersionable())
		{
			getVersionController().version();
		}
	}

	/** Rolls back to the version before the current one. */
	public void rollback() throws MissingResourceException
	{
		if (isVersionable())
		{
			// Targets the current number minus one; for example, current 5 rolls back to 4. No
			// lower bound is checked here.
			rollback(getVersionController().getCurrentVersionNumber()-1);
		}
	}

	/** Rolls back to the requested version. */
	public void rollback(int versionNum) throws MissingResourceException
	{
		if (isVersionable())
		{
			getVersionController().rollback(versionNum);
		}
	}

	/** Completely remove a draft. */
	public void removeDraft(File draft)
	{
		if (isVersionable())
		{
			getVersionController().removeDraft(draft);
			// The change event fires only when a controller existed to do the removal.
			fireDocumentChangeEvent();
		}
	}

	/** Completely remove a version. */
	public void removeVersion(File version)
	{
		if (isVersionable())
		{
			getVersionController().removeVersion(version);
			fireDocumentChangeEvent();
		}
	}

	/** Get current version. */
	public File getCurrentVersion() throws MissingResourceException
	{
		if (isVersionable())
		{
			return getVersionController().getCurrentVersionFile();
		}
		return null;
	}

	/** Get current version number. */
	public int getCurrentVersionNumber()
	{
		if (isVersionable())
		{
			return getVersionController().getCurrentVersionNumber();
		}
		// Returns 0 when the document cannot be versioned.
		return 0;
	}

	protected void fireDocumentChangeEvent()
	{
		// The concept is passed as the source concept and as both the old and new value.
		DataAccessEvent e = new DataAccessEvent(getDataServices().getDataAccess(), getLocalUser(), getConcept(), DataAccessConstants.CHANGE_DOCUMENT, getConcept(), getConcept(), false);
		getDataServices().getDataAccess().fireDataAccessEvent(e);
	}
}

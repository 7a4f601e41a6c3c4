/*
 * Controller that drives a ProjectModel. It passes project, child, document and sharing operations
 * to the model, and turns files, directories and URLs into concepts before adding them. Every
 * route that adds a child ends in the model's addChild, followed by shareProjectWith on that child
 * with enclosed concepts included and reverseShare set. Directories become nested projects, each
 * filled by a fresh controller over a model on the same data services, so subfolders recurse. The
 * model must be a ProjectModel: setModel rejects anything else and getProjectModel casts on that
 * rule.
 */
package com.caltavel.controllers;

import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.ConceptFactory;
import com.caltavel.concept.Document;
import com.caltavel.concept.Layout;
import com.caltavel.concept.Project;
import com.caltavel.models.ConceptModel;
import com.caltavel.models.ProjectModel;
import com.caltavel.util.Utilities;

import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.FileFilter;
import java.net.URL;

import org.apache.log4j.Logger;

public class ProjectController extends ConceptController { 
	private static transient Logger LOG = Logger.getLogger(ProjectController.class);

	public ProjectController(ProjectModel model) {
		super(model);
	}
	
	public ProjectController(ConceptController c) {
		// Builds a new ProjectModel on the other controller's data services with no concept set
		// yet.
		this(new ProjectModel(c.model.getDataServices(), null));
	}

	public ProjectModel getProjectModel() {
		return (ProjectModel)getModel();
	}

	public void setProject(Project project) {
		getProjectModel().setConcept(project);
	}

	/**
	 * Guards the cast in getProjectModel: passing a plain ConceptModel throws
	 * IllegalArgumentException instead of failing later.
	 */
	public void setModel(ConceptModel model) {
		if(model instanceof ProjectModel) {
			super.setModel(model);
		} else {
			throw new IllegalArgumentException("The model must be an instance of ProjectModel.");
		}
	}

	public void loadProject(Project project) {
		getProjectModel().setConcept(project);
		open(project);
	}

	public void shareProjectWith(Concept project, boolean applyToEnclosed, boolean applyToSharedOnly, boolean reverseShare) {
		getProjectModel().shareConceptWith(project, applyToEnclosed, applyToSharedOnly, reverseShare);
	}

	public void shareProjectWith(Concept project, boolean applyToEnclosed, boolean applyToSharedOnly) {
		getProjectModel().shareConceptWith(project, applyToEnclosed, applyToSharedOnly);
	}

	public void unshareProjectWith(Concept project, boolean applyToEnclosed, boolean applyToSharedOnly) {
		getProjectModel().unshareConceptWith(project, applyToEnclosed, applyToSharedOnly);
	}

	public void addChild(String title, int x, int y) {
		Project project = ConceptFactory.createProject(title, null);
		addChild(project, x, y);
	}

	public void addChild(Concept c, Layout layout) {
		getProjectModel().addChild(c, layout);
		// Sharing flags: apply to enclosed concepts, not only to already shared ones, and in
		// reverse.
		shareProjectWith(c, true, false, true);
	}

	public void addChild(Concept c, int x, int y) {

		getProjectModel().addChild(c, x, y);
		shareProjectWith(c, true, false, true);
	}

	public void addChild(File f, int x, int y) {
		// An already known document for this file is reused. A new one is created only when none
		// is found and the path is not added as a directory.
		Document doc = getProjectModel().getDocument(f);
		LOG.error("Is Mac Package:" + Utilities.isMacPackage(f));
		// Directories become nested projects, except those Utilities reports as Mac packages,
		// which are added whole as one document.
		if (f.isDirectory() && !Utilities.isMacPackage(f)) {
			addDirectory(this, f, x, y);
		} else {
			if (doc == null) {
				doc = ConceptFactory.createDocument(f, null);
			}
			addChild(doc, x, y);
		}
	}

	/**
	 * Creates a project for the folder and adds it to c at (x, y). It then fills that project
	 * through a new controller bound to it, so the visible entries land inside the new project
	 * rather than in this one. Hidden entries are filtered out.
	 */
	private void addDirectory(ProjectController c, File f, int x, int y) {
		Project p = ConceptFactory.createProject(f, null);
		p.putVisualProperty("shape", "10");
		c.addChild(p, x, y);
		ProjectController pc = new ProjectController(new ProjectModel(this.getProjectModel().getDataServices(), p));
		File[] files = f.listFiles(new FileFilter() {
			public boolean accept(File f) {
				return !f.isHidden();
			}
		});
		// listFiles returns null when the directory cannot be read
		if (files == null) {
			return;
		}
		// lay the entries out in rows of ten
		int _x = 25;
		int _y = 0;
		// Positions step 75 across and wrap after ten. For example i=0 gives (25,0), i=1 gives
		// (100,0), i=9 gives (700,0), i=10 gives (25,75) and i=11 gives (100,75).
		for (int i=0; i<files.length;i++) {
			f = files[i];
			if (i%10==0 && i>0) {
				_x = 25;
				_y += 75;
			} else if (i>0) {
				_x += 75;
			}
			// Goes back through addChild(File), so a subfolder becomes its own nested project at
			// this position.
			pc.addChild(f, _x, _y);
		}
	}

	/**
	 * Reuses a known document for the URL, otherwise creates one named with the URL's text.
	 */
	public void addChild(URL url, int x, int y) {
		Document doc = getProjectModel().getDocument(url);
		if (doc == null) {
			doc = ConceptFactory.createDocument(url, url.toString(), null);
		}
		addChild(doc, x, y);
	}

	public void setTransform(Child c, AffineTransform transform, boolean sendEvent) {
		getProjectModel().setTransform(c, transform, sendEvent);
	}

	public void addDocument(Document doc) {
		getProjectModel().addDocument(doc);
	}

	/**
	 * Like the other addDocument forms, it looks up an existing document first and creates one
	 * only when missing. Unlike addChild, it does no sharing.
	 */
	public void addDocument(URL url, String name) {
		Document doc = getProjectModel().getDocument(url);
		if (doc == null) {
			doc = createAndReturnADocument(url, name);
		}
		addDocument(doc);
	}

	public void addDocument(File f) {
		Document doc = getProjectModel().getDocument(f);
		if (doc == null) {
			doc = createAndReturnADocument(f);
		}
		addDocument(doc);
	}

	/**
	 * The string is treated as a file path, not parsed as a URL.
	 */
	public void addDocument(String url) {
		addDocument(new File(url));
	}

	public boolean removeProject(Project project) {
		return getProjectModel().removeProject(project);
	}

	public boolean removeChild(Child child) {
		return getProjectModel().removeChild(child);
	}

	public boolean removeDocument(Document doc) {
		return getProjectModel().removeDocument(doc);
	}
	
	public void removeProject() {
		getProjectModel().removeProject();
	}

	public int open(String url) {
		// The false flag is passed to openFile, whose result is returned unchanged.
		return openFile(url, false);
	}
	/**
	 * Returns a fresh controller over an empty ProjectModel on the same data services, so the
	 * current project is not carried over.
	 */
	public Object clone() {
		return new ProjectController(new ProjectModel(this.model.getDataServices(), null));
	}
}

/*
 * Builds the email section listing documents of one given doc type that were added or changed in a
 * group's project, and collects their document paths as attachments. The constructor does all the
 * work: it fetches the project and the document for each message, keeps Documents of the requested
 * type and appends one line per matching event. The section text stays empty when nothing matched.
 * With contentType 10012 the header and lines are div markup; otherwise they are plain text with
 * tab-dash lines.
 */
package com.caltavel.message.body.email;

import com.caltavel.DataServices;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.message.Message;
import com.caltavel.message.body.EmailBody;
import com.caltavel.message.body.NonCaltavelUserBody;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ProjectDocumentsChanged implements EmailBodySection {
	
	private static transient Logger LOG = Logger.getLogger(ProjectRemarksChanged.class);

	private static final String sectionDefaultMsg = "The following documents have been added or modified (see attached files):";
	private static final String sectionUrlMsg = "The following Web links have been added or modified (see attached files):";
	
	private String section = "";
	private ArrayList docPaths = new ArrayList();
	
	public ProjectDocumentsChanged(EmailMessageGroup emg, DataServices ds, int docType, int contentType) {
		// Div lines get no newline, while plain lines each end with one.
		String lineEndString = contentType == 10012 ? "" : "\n";
		StringBuffer buffer = new StringBuffer();
		
		Message[] msgs = emg.getMessages();
		for (int i = 0; i < msgs.length; i++) {
			// The cast assumes every message in the group has a NonCaltavelUserBody, as groups
			// built by EmailMessageGroupFactory do.
			NonCaltavelUserBody body = (NonCaltavelUserBody) msgs[i].getBody();
	
	        int eventType = body.getEventType();
	        Concept project = ds.getDataAccess().select().concept(body.getProjectID());
			Concept doc = ds.getDataAccess().select().concept(body.getConceptID());
	        
	        if (doc instanceof Document && ((Document)doc).getDocType() == docType) {
				if (eventType == DataAccessConstants.ADD_DOCUMENT || eventType == DataAccessConstants.ADD_CHILD) {
					// Ignore documents in several projects.
					if (hasASingleLocationInTheProject(doc, project)) {
						buffer.append(buildLine(doc, contentType) + lineEndString);
						docPaths.add(doc.getDocumentPath());
					}
				} else if (eventType == DataAccessConstants.CHANGE_DOCUMENT || eventType == DataAccessConstants.CHANGE_TITLE) {
					buffer.append(buildLine(doc, contentType) + lineEndString);
					docPaths.add(doc.getDocumentPath());
				}
	        }
		}
		
        if (buffer.toString().length() > 0) {
			section = buildMsg(docType, contentType) + "\n" + buffer.toString();
		}
	}

	/**
	 * A single location of any kind is enough. Otherwise the project must appear exactly once
	 * among the locations: [P, Q] with project P gives true, and [P, P] gives false.
	 */
	private boolean hasASingleLocationInTheProject(Concept doc, Concept project) {
		if (doc.getLocations().size() == 1) {
			return true;
		}
		
		int counter = 0;
		for (int i = 0; i < doc.getLocations().size(); i++) {
			Concept location = doc.getLocations().get(i);
			if (location.equals(project)) {
				counter++;
			}
		}
		return counter == 1;
	}

	private String buildMsg(int docType, int contentType) {
		if (contentType == 10012) {
			// Doc type 101 gets the web links header instead of the documents one.
			if (docType == 101) {
				return "<div class='section_message'>" + sectionUrlMsg + "</div>";
			} else {
				return "<div class='section_message'>" + sectionDefaultMsg + "</div>";
			}
		} else {
			if (docType == 101) {
				return sectionUrlMsg;
			} else {
				return sectionDefaultMsg;
			}
		}
	}

	private String buildLine(Concept doc, int contentType) {
		if (contentType == 10012) {
			return "<div class='section_item'>&bull;&nbsp;" + EmailBody.escapeHTML(doc.getTitle()) + "</div>";
		} else {
			return "\t- " + doc.getTitle();
		}
	}

	public String getSection() {
		return section;
	}

	public String[] getAttachmentsPaths() {
		String[] paths = new String[docPaths.size()];
		docPaths.toArray(paths);
		return paths;
	}

}

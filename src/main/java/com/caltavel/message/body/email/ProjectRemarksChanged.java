/*
 * Builds the email section listing notes added or edited in a group's project. For ADD_REMARK,
 * CHANGE_TITLE and CHANGE_DESCRIPTION events, it loads the location and the concept. It lists the
 * concept's title only when the concept is a Remark that the location still holds among its
 * remarks. The section stays empty when nothing qualifies.
 */
package com.caltavel.message.body.email;

import com.caltavel.DataServices;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Remark;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.message.Message;
import com.caltavel.message.body.EmailBody;
import com.caltavel.message.body.NonCaltavelUserBody;

import org.apache.log4j.Logger;

public class ProjectRemarksChanged implements EmailBodySection {
	
	private static transient Logger LOG = Logger.getLogger(ProjectRemarksChanged.class);

	private static final String sectionMsg = "The following notes have been added or modified:";
	
	private String section = "";
	
	public ProjectRemarksChanged(EmailMessageGroup emg, DataServices ds, int contentType) {
		String lineEndString = contentType == 10012 ? "" : "\n";
		StringBuffer buffer = new StringBuffer();
		
		Message[] msgs = emg.getMessages();
		for (int i = 0; i < msgs.length; i++) {
			NonCaltavelUserBody body = (NonCaltavelUserBody) msgs[i].getBody();
	
	        int eventType = body.getEventType();
	        // Title and description changes are shared with other concept types; the Remark check
	        // below keeps tasks and documents out of this list.
	        if (eventType == DataAccessConstants.ADD_REMARK || eventType == DataAccessConstants.CHANGE_TITLE || eventType == DataAccessConstants.CHANGE_DESCRIPTION) {
	        	Concept location = ds.getDataAccess().select().concept(body.getLocationID());
	        	Concept remark = ds.getDataAccess().select().concept(body.getConceptID());
		        if (remark instanceof Remark) {
		        	if (location != null) {
			        	// A remark missing from the location's remarks is left out, even though
			        	// the event named it.
			        	if (location.getRemarks().contains(remark)) {
							buffer.append(buildLine(remark, contentType) + lineEndString);
			        	}
		        	}
		        }
	        }
		}
		
        if (buffer.toString().length() > 0) {
			section = buildMsg(contentType) + "\n" + buffer.toString();
		}
	}
	
	private String buildMsg(int contentType) {
		if (contentType == 10012) {
			return "<div class='section_message'>" + sectionMsg + "</div>";
		} else {
			return sectionMsg;
		}
	}
	
	private String buildLine(Concept remark, int contentType) {
		if (contentType == 10012) {
			return "<div class='section_item'>&bull;&nbsp;" + EmailBody.escapeHTML(remark.getTitle()) + "</div>";
		} else {
			return "\t- " + remark.getTitle();
		}
	}

	public String getSection() {
		return section;
	}

	public String[] getAttachmentsPaths() {
		// Returns null, not an empty array; this section never carries attachments.
		return null;
	}

}

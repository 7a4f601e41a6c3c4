/*
 * Builds the email section listing tasks added or edited in a group's project. Each message's
 * concept is looked up. For ADD_TASK, CHANGE_TITLE or CHANGE_DESCRIPTION events, a Task adds one
 * line with its title: passed through EmailBody.escapeHTML in div markup when contentType is
 * 10012, and a plain tab-dash line otherwise. The section stays empty when nothing qualifies.
 */
package com.caltavel.message.body.email;

import com.caltavel.DataServices;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Task;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.message.Message;
import com.caltavel.message.body.EmailBody;
import com.caltavel.message.body.NonCaltavelUserBody;

public class ProjectTasksChanged implements EmailBodySection {
	
	private static final String sectionMsg = "The following tasks have been added or modified:";
	
	private String section = "";
	
	public ProjectTasksChanged(EmailMessageGroup emg, DataServices ds, int contentType) {
		String lineEndString = contentType == 10012 ? "" : "\n";
		StringBuffer buffer = new StringBuffer();
		
		Message[] msgs = emg.getMessages();
		for (int i = 0; i < msgs.length; i++) {
			NonCaltavelUserBody body = (NonCaltavelUserBody) msgs[i].getBody();
	
			// The concept is fetched for every message, before the event type is checked.
			Concept task = ds.getDataAccess().select().concept(body.getConceptID());
	
	        int eventType = body.getEventType();
	        // Unlike the remarks section there is no location check, so a task's title change is
	        // listed wherever the task sits.
	        if (eventType == DataAccessConstants.ADD_TASK || eventType == DataAccessConstants.CHANGE_TITLE || eventType == DataAccessConstants.CHANGE_DESCRIPTION) {
		        if (task instanceof Task) {
					buffer.append(buildLine(task, contentType) + lineEndString);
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
	
	private String buildLine(Concept task, int contentType) {
		if (contentType == 10012) {
			return "<div class='section_item'>&bull;&nbsp;" + EmailBody.escapeHTML(task.getTitle()) + "</div>";
		} else {
			return "\t- " + task.getTitle();
		}
	}

	public String getSection() {
		return section;
	}

	public String[] getAttachmentsPaths() {
		// Returns null rather than an empty array, so callers must check before iterating.
		return null;
	}
}

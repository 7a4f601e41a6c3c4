/*
 * Builds the email section naming the users added to or removed from a group's project. Each
 * ADD_USER or REMOVE_USER message adds a line with the user's formatted name, passed through
 * EmailBody.escapeHTML and wrapped in div markup when contentType is 10012. Other events are
 * skipped, and the section stays empty when no such event occurs.
 */
package com.caltavel.message.body.email;

import com.caltavel.DataServices;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.message.Message;
import com.caltavel.message.body.EmailBody;
import com.caltavel.message.body.NonCaltavelUserBody;
import com.caltavel.user.User;

public class ProjectMembersChanged implements EmailBodySection {
	
	private static final String sectionMsg = "The following people have been added or removed from this project:";
	
	private String section = "";
	
	public ProjectMembersChanged(EmailMessageGroup emg, DataServices ds, int contentType) {
		String lineEndString = contentType == 10012 ? "" : "\n";
		StringBuffer buffer = new StringBuffer();
		
		Message[] msgs = emg.getMessages();
		for (int i = 0; i < msgs.length; i++) {
			NonCaltavelUserBody body = (NonCaltavelUserBody) msgs[i].getBody();
	
	        int eventType = body.getEventType();
	        if (eventType == DataAccessConstants.ADD_USER || eventType == DataAccessConstants.REMOVE_USER) {
	        	// Additions and removals go into the same list, with nothing on the line telling
	        	// them apart.
	        	User user = ds.getDataAccess().select().user(body.getUserID());
				buffer.append(buildLine(user, contentType) + lineEndString);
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
	
	private String buildLine(User user, int contentType) {
		if (contentType == 10012) {
			return "<div class='section_item'>&bull;&nbsp;" + EmailBody.escapeHTML(user.getFormattedName()) + "</div>";
		} else {
			return "\t- " + user.getFormattedName();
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

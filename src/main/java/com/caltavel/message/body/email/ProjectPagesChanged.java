/*
 * Builds the email section listing project pages touched by a group's messages, optionally with an
 * image per page. Messages whose event is in the excluded list are skipped. For the rest, the
 * location concept is loaded; when it is a Project, its title becomes a line and the image
 * creator, if any, supplies a name for the attachments list. The header is chosen after the loop,
 * depending on whether any image name was collected.
 */
package com.caltavel.message.body.email;

import com.caltavel.DataServices;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Project;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.message.Message;
import com.caltavel.message.body.EmailBody;
import com.caltavel.message.body.NonCaltavelUserBody;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ProjectPagesChanged implements EmailBodySection {

	protected static final Logger LOG = Logger.getLogger(ProjectPagesChanged.class);
	
	private static final String sectionMsgWithAttachments = "The following projects pages have been updated (see attached images):";
	private static final String sectionMsgWithoutAttachments = "The following projects pages have been updated:";
	
	private String sectionMsg;
	
	private String section = "";
	private ArrayList attachments = new ArrayList();

	/**
	 * May be null, in which case no images are attached and the header without attachments is
	 * used.
	 */
	private ProjectPageImageCreator pageImageCreator;
	
	public ProjectPagesChanged(EmailMessageGroup emg, DataServices ds, int contentType, ProjectPageImageCreator pageImageCreator) {
	    this.pageImageCreator = pageImageCreator;
		String lineEndString = contentType == 10012 ? "" : "\n";
		StringBuffer buffer = new StringBuffer();
		
		Message[] msgs = emg.getMessages();
		for (int i = 0; i < msgs.length; i++) {
			NonCaltavelUserBody body = (NonCaltavelUserBody) msgs[i].getBody();
	
	        int eventType = body.getEventType();
	        // These events are not reported as page updates.
	        if (eventType == DataAccessConstants.ADD_REMARK
	        		|| eventType == DataAccessConstants.ADD_TASK
	        		|| eventType == DataAccessConstants.REMOVE_REMARK
	        		|| eventType == DataAccessConstants.INSERT_USER
	        		|| eventType == DataAccessConstants.ADD_ACL_USER
	        		|| eventType == DataAccessConstants.REMOVE_ACL_USER
	        		|| eventType == DataAccessConstants.CHANGE_DOCUMENT
	        		|| eventType == DataAccessConstants.REMOVE_TASK
	        		|| eventType == DataAccessConstants.ADD_USER
	        		|| eventType == DataAccessConstants.REMOVE_USER) ;
	        else { 
				Concept page = ds.getDataAccess().select().concept(body.getLocationID());
		        // A location that is not a Project, or a null lookup result, adds nothing.
		        if (page instanceof Project) {
					// A page is listed once per qualifying message, so several events on one page
					// repeat its line.
					buffer.append(buildLine(page, contentType) + lineEndString);
					if (pageImageCreator != null) {
						String pageName = pageImageCreator.getImageName(page);
						// A null image name is dropped, so a page can be listed without a matching
						// attachment.
						if (pageName != null) {
						    attachments.add(pageName);
						}
					}
		        }
			}
		}
		
		// sectionMsg must be set here, before buildMsg below reads it.
		if (!attachments.isEmpty()) {
			sectionMsg = sectionMsgWithAttachments;
		} else {
			sectionMsg = sectionMsgWithoutAttachments;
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

	private String buildLine(Concept page, int contentType) {
		if (contentType == 10012) {
			return "<div class='section_item'>&bull;&nbsp;" + EmailBody.escapeHTML(page.getTitle()) + "</div>";
		} else {
			return "\t- " + page.getTitle();
		}
	}

	public String getSection() {
		return section;
	}

	public String[] getAttachmentsPaths() {
		String[] paths = new String[attachments.size()];
		attachments.toArray(paths);
		return paths;
	}
}

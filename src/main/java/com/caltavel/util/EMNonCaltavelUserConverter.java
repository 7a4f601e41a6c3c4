/*
 * Turns every data-access event except three types into a CONTENT message with an empty text part,
 * using the requester as sender. A document file is attached only when the event's group and type
 * allow it. Each event is handled on its own, with no batching and no shared state.
 */
package com.caltavel.util;

import com.caltavel.concept.Concept;
import com.caltavel.dataaccess.DataAccessConstants;
import com.caltavel.dataaccess.event.DataAccessEvent;
import com.caltavel.invitation.event.InvitationEvent;
import com.caltavel.message.Body;
import com.caltavel.message.Message;
import com.caltavel.message.MessageFactory;
import com.caltavel.message.MessagePartFactory;
import com.caltavel.message.body.NonCaltavelUserBody;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Builds a NonCaltavelUserBody message for each data-access event, sent only to the recipients
 * passed in; invitation events never give a message.
 */
public class EMNonCaltavelUserConverter implements EMConverter, DataAccessConstants {
	private static Logger LOG = Logger.getLogger(EMNonCaltavelUserConverter.class);
	
	public EMNonCaltavelUserConverter() {

	}
	
	public Message eventToMsg(final InvitationEvent event) {
		return null;
	}
	
	public Message eventToMsg(final DataAccessEvent e) {
		// Passes null as the recipient list.
		return eventToMsg(e, null);
	}
	
	public Message eventToMsg(final DataAccessEvent e, final String [] specialRecipientsPublicIDs) {
		Message msg = null;
		int type = e.getType();
		// These three types give no message, only a logged warning.
		switch (type) {
			case ADD_ACL_USERS:
			case REMOVE_REMARK:
			case REMOVE_ACL_USER:
				break;
			default:
				msg = createMsg(e, specialRecipientsPublicIDs);
				break;
		}
		if(msg == null)
			LOG.warn("Message is null");
		return msg;
	}
	
	private Message createMsg(DataAccessEvent e, String [] specialRecipientsPublicIDs) {
		Body body = createBody(e);
		// The requester must be non-null; nothing here catches a failure.
		return createMsg(specialRecipientsPublicIDs, e.getRequester().getPublicID(), body, getAttachmentPath(e));
	}
	
	private Message createMsg(String [] recipients, String sender, Body body, String attachmentPath) {
		if (body == null) {
			return null;
		}
		
		return MessageFactory.createMsg("CONTENT", sender, recipients, "", body, MessagePartFactory.createAttachment(attachmentPath));
	}
	
	/**
	 * Uses the same group and type gate as EMConverterImpl, but a link is resolved only once the
	 * path names a regular file.
	 */
	private String getAttachmentPath(DataAccessEvent e) {
		String attachmentPath = "";
		
		if (e.getGroup() == 200)
			return attachmentPath;
		if (e.getGroup() == 300 &&
				e.getType() != CHANGE_DOCUMENT)
			return attachmentPath;
		if (e.getType() == ADD_ACL_USER)
			return attachmentPath;
		
		try {
			if (e.getSource() instanceof Concept) {
				// A null document path throws in the File constructor; the catch below turns that
				// into no attachment.
				File attachment = new File(((Concept)e.getSource()).getDocumentPath());
				if(attachment.isFile()) {
					if(Utilities.isLink(attachment.getAbsolutePath())) {
						attachmentPath = Utilities.resolveLink(attachment.getAbsolutePath()).getAbsolutePath();
					} else {
						attachmentPath = attachment.getAbsolutePath();
					}
				}
			}
		} catch (Exception x) {
			LOG.error("Setting attachment path to \"\"", x);
			attachmentPath = "";
		}
		return attachmentPath;
	}
	
	private Body createBody(DataAccessEvent e) {
		return new NonCaltavelUserBody(e);
	}
}

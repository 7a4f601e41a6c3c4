/*
 * Builds MessageImpl instances at priority 0, each calling GUIDFactory.createGUID for its id. The
 * two shorter overloads fill in a text body or an empty attachment, and both end in the
 * six-argument version.
 */
package com.caltavel.message;

import com.caltavel.util.GUIDFactory;

/**
 * Creates messages, each with a new unique message id.
 */
public class MessageFactory {

	public static String createMsgID() {
		return GUIDFactory.createGUID();
	}


	public static Message createMsg(String type, String sender, String[] recipients, String subject, String content, String attachmentPath) {
		return createMsg(type, sender, recipients, subject, MessagePartFactory.createBody(content), MessagePartFactory.createAttachment(attachmentPath));
	}


	public static Message createMsg(String type, String sender, String[] recipients, String subject, Body body) {
		// An empty path gives an attachment that MessageImpl.hasAttachment reports as absent.
		return createMsg(type, sender, recipients, subject, body, MessagePartFactory.createAttachment(""));
	}


	public static Message createMsg(String type, String sender, String[] recipients, String subject, Body body, Attachment attachment) {
		return new MessageImpl(MessagePartFactory.createHeader(createMsgID(), type, sender, recipients, subject), body, attachment, 0);
	}

}

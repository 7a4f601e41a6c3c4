package com.caltavel.message;

import com.caltavel.message.body.TextBody;

/**
 * Creates the parts of a message.
 */
public class MessagePartFactory {

	public static Header createHeader(String messageID, String type, String sender, String[] recipients, String subject) {
		return new Header(messageID, type, sender, recipients, subject);
	}


	/**
	 * @return a plain text body, which is not a MessageDataProcessor
	 */
	public static Body createBody(String content) {
		TextBody body = new TextBody();
		body.setContent(content);
		return body;
	}


	/**
	 * @param path the file's path; null or "" for no attachment
	 */
	public static Attachment createAttachment(String path) {
		return new Attachment(path == null ? "" : path);
	}

}

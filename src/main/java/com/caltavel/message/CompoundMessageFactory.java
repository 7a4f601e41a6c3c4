/*
 * Builds a CompoundMessage with a fresh ID, header type "COMPOUND", an empty body and attachment,
 * and priority 1.
 */
package com.caltavel.message;

public class CompoundMessageFactory {

	
	public static CompoundMessage createMsg(String sender, String[] recipients, String subject) {
		return new CompoundMessage(MessagePartFactory.createHeader(MessageFactory.createMsgID(),
				"COMPOUND", sender, recipients, subject),
				MessagePartFactory.createBody(""), MessagePartFactory.createAttachment(""), 
				1);

	}

}

/*
 * Groups messages into one EmailMessageGroup per project id. It takes only messages whose body is
 * a valid NonCaltavelUserBody and skips all others.
 */
package com.caltavel.message.body.email;

import com.caltavel.message.Message;
import com.caltavel.message.body.NonCaltavelUserBody;

import java.util.HashMap;
import java.util.Map;

public class EmailMessageGroupFactory {
	public static EmailMessageGroup[] createEmailMessageGroups(Message[] messages) {

		Map msgGroups = new HashMap();
		for (int i = 0; i < messages.length; i++) {
			Message msg = messages[i];
			if (msg.getBody() instanceof NonCaltavelUserBody) {
				NonCaltavelUserBody body = (NonCaltavelUserBody) msg.getBody();
				if (body.isValid()) {
					String projectid = body.getProjectID();
					EmailMessageGroup msgGroup = (EmailMessageGroup) msgGroups.get(projectid);
					if (msgGroup != null) {
						msgGroup.addMessage(msg);
					} else {
						// Checked only when a group is first created; a null or empty project id
						// aborts the whole call, with the body content as the exception message.
						if (projectid == null || projectid.length() == 0) {
							throw new NullPointerException(msg.getBody().getContent());
						}
						msgGroup = new EmailMessageGroup(projectid);
						msgGroup.addMessage(msg);
						msgGroups.put(projectid, msgGroup);
					}
				}
			}
		}
		// Group order follows the HashMap and is unspecified, while messages keep their input
		// order within a group: projects A, B, A give two groups, with A holding the first and
		// third messages.
		EmailMessageGroup[] msgGroupArray = new EmailMessageGroup[msgGroups.size()];
		msgGroups.values().toArray(msgGroupArray);
		return msgGroupArray;
	}
}

/*
 * Supplies extra comment text for a given project id and message id.
 */
package com.caltavel.message.body.email;

public interface EmailMessageAddtionalComments {
	public String getAddtionalComments(String projectId, String messageId);
}

/*
 * Contract for one part of a notification email: its text and the file paths to attach with it.
 */
package com.caltavel.message.body.email;

public interface EmailBodySection {
	public String getSection();
	public String[] getAttachmentsPaths();
}

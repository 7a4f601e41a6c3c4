package com.caltavel.message;

import java.io.Serializable;

/**
 * The content of a message. Bodies that carry an attachment of their own declare
 * hasAttachment, getAttachment and setAttachment themselves.
 */
public interface Body extends Serializable {

	/**
	 * @return the type code of the body (stored as the mailbox action)
	 */
	public int getType();

	public String getContent();

}

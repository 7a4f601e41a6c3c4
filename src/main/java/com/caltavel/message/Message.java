package com.caltavel.message;

import java.io.Serializable;

/**
 * A message: a header (id, type, sender, recipients, subject, dates), a body and an attachment.
 * Messages are stored and sent as Java-serialized objects.
 */
public interface Message extends Serializable, Cloneable {

	public Header getHeader();

	public Body getBody();

	/**
	 * @return true when the attachment names a file (an empty path means no attachment)
	 */
	public boolean hasAttachment();

	/**
	 * @return the attachment, never null; its path is "" when there is none
	 */
	public Attachment getAttachment();

	/**
	 * @return a copy whose header and attachment can be changed without touching this message
	 */
	public Object clone();

}

package com.caltavel.message.event;

import com.caltavel.message.Attachment;
import com.caltavel.message.Body;
import com.caltavel.message.Message;

import java.util.EventObject;

/**
 * An event about one message; its type is the message type.
 */
public class MessageEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private Message msg;


	public MessageEvent(Object source, Message msg) {
		super(source);
		this.msg = msg;
	}


	public Message getMessage() {
		return msg;
	}

	public String getType() {
		return msg.getHeader().getMessageType();
	}

	public String getSender() {
		return msg.getHeader().getSender();
	}

	public Body getBody() {
		return msg.getBody();
	}

	public boolean hasAttachment() {
		return msg.hasAttachment();
	}

	public Attachment getAttachment() {
		return msg.getAttachment();
	}

	/**
	 * @return the path of the attached file, or null when there is none
	 */
	public String getAttachmentPath() {
		return msg.hasAttachment() ? msg.getAttachment().getPath() : null;
	}

}

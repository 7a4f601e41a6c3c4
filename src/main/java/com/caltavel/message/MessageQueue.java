package com.caltavel.message;

/**
 * A queue of messages, such as the one that receives incoming messages.
 */
public interface MessageQueue {

	public void putMsg(Message msg);

	/**
	 * @return the head of the queue, removed, or null when it is empty
	 */
	public Message getMsg();

	public int getLength();

}

/*
 * Keeps messages in a LinkedList, adding at the tail and taking from the head; every method locks
 * on the queue itself.
 */
package com.caltavel.message;

import java.util.LinkedList;

/**
 * A thread-safe first-in first-out queue of messages.
 */
public class MessageQueueImpl implements MessageQueue {

	private LinkedList messages = new LinkedList();


	public MessageQueueImpl() {
	}


	public synchronized void putMsg(Message msg) {
		messages.addLast(msg);
	}

	public synchronized Message getMsg() {
		// An empty queue gives null rather than throwing.
		return messages.isEmpty() ? null : (Message)messages.removeFirst();
	}

	public synchronized int getLength() {
		return messages.size();
	}

}

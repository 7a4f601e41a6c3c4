/*
 * Message that also carries an array of other messages, serialised after the base message fields.
 * The array starts null, so getMessages returns null until the first addMessage. Each add
 * allocates a new array one longer than the old one and copies the old entries across.
 */
package com.caltavel.message;

import java.io.Externalizable;

public class CompoundMessage extends MessageImpl implements Externalizable {

	// Private Members
	private Message[] messages;

	public CompoundMessage() {}

	public CompoundMessage(Header header, Body body, Attachment attachment, int priority) {
		super(header, body, attachment, priority);
	}


	public void addMessage(Message msg) {
		messages = appendArray(msg, messages);
	}
	
	
	public Message[] getMessages() {
		return messages;
	}
	
	
	/**
	 * Example: with 2 messages held, a 3-slot array is built, entries 0 and 1 are copied, and the
	 * new message lands at index 2.
	 */
	private Message[] appendArray(Message element, Message elements[]) {
		elements = (elements==null)? new Message[0] : elements;
		Message[] copy = elements;

		elements = new Message[elements.length+1];
		System.arraycopy(copy, 0, elements, 0, copy.length);
		elements[copy.length] = element;
		
		return elements;
	}


	/**
	 * @see java.io.Externalizable#writeExternal
	 */
	public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
		super.writeExternal(out);
		out.writeObject(this.messages);
	}


	/**
	 * @see java.io.Externalizable#readExternal
	 */
	public void readExternal(java.io.ObjectInput in)
			throws java.io.IOException, ClassNotFoundException {
		// Reads in the order writeExternal wrote: base fields first, then the array.
		super.readExternal(in);
		this.messages = (Message[])in.readObject();
	}



}

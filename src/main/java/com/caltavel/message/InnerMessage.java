package com.caltavel.message;

/**
 * A message that wraps another message.
*/
public interface InnerMessage {
	
	public Message getInnerMessage();
	
}

package com.caltavel.message;

/**
 * Implemented when the final storable recipients are different than those of
 * the message being sent, as with the WrappedMessage class.
*/
public interface StoreableMessage {
	
	public String[] getRecipients();
	
}

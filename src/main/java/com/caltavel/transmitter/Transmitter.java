package com.caltavel.transmitter;

import com.caltavel.message.Message;

/**
 * Sends messages through a comm and reports each outcome as a TransmitEvent carrying the
 * message id.
 */
public interface Transmitter {

	public void transmitMsg(Message msg);

	public void subscribeToTransmitEvents(TransmitEventListener listener);

	public void unsubscribeToTransmitEvents(TransmitEventListener listener);

	public String getName();

}

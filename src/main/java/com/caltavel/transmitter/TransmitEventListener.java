/*
 * Gets each message's outcome, called on SimpleTransmitter's worker thread.
 */
package com.caltavel.transmitter;

import java.util.EventListener;

public interface TransmitEventListener extends EventListener {

	public void transmitCallback(TransmitEvent e);

}

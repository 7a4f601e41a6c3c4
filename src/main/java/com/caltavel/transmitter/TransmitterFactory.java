package com.caltavel.transmitter;

import com.caltavel.comm.Comm;

/**
 * Creates transmitters. The only type is "SIMPLE".
 */
public class TransmitterFactory {

	public static Transmitter createTransmitter(String type, Comm comm) {
		return createTransmitter(null, type, comm);
	}


	/**
	 * @param id the user whose messages the transmitter sends, or null
	 * @return the transmitter, or null for an unknown type
	 */
	public static Transmitter createTransmitter(String id, String type, Comm comm) {
		if ("SIMPLE".equals(type)) {
			return new SimpleTransmitter(id, comm);
		}
		return null;
	}

}

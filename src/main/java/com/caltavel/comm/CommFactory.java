package com.caltavel.comm;

/**
 * Creates comms. "JXTA" gives a JxtaComm.
 */
public class CommFactory {

	/**
	 * @return the comm, or null for an unknown type
	 */
	public static Comm createComm(String type) {
		if ("JXTA".equals(type)) {
			return new JxtaComm();
		}
		return null;
	}

}

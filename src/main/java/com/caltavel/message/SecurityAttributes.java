package com.caltavel.message;

import java.io.Serializable;

/**
 * A named value that SecurityFactory attaches to a message before it is sent and checks on
 * receipt.
 */
public class SecurityAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String value;


	public SecurityAttributes(String name, String value) {
		this.name = name;
		this.value = value;
	}


	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

}

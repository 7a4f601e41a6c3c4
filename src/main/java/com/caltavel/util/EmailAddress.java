package com.caltavel.util;

public class EmailAddress {

	/**
	 * A local part, an @ and a domain with a dot, without spaces.
	 */
	public static boolean isValid(String email) {
		return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}
}

package com.caltavel.util.plist;

import java.util.HashMap;

/**
 * A dict of a property-list file, and the data store of a PropertyList.
 */
public class Dictionary extends HashMap {
	private static final long serialVersionUID = 1L;
}

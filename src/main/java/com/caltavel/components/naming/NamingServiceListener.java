/*
 * Callback that picks the index of one item from several matches.
 */
package com.caltavel.components.naming;

import java.util.List;

public interface NamingServiceListener {
	public int selectItem(List l);
}

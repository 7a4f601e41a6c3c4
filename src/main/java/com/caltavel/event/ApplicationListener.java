/*
 * Listener called through one callback when an application event reports loading.
 */
package com.caltavel.event;

public interface ApplicationListener {
	public void loaded(ApplicationEvent e);
}

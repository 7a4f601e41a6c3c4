/*
 * Contract for the application's service hub: getters expose data, messaging, network,
 * notification, component, user, registration, login and shutdown services, and application
 * listeners can be added or removed.
 */
package com.caltavel;

import com.caltavel.components.registration.RegistrationService;
import com.caltavel.event.ApplicationListener;
import com.caltavel.security.auth.LoginService;

public interface Application {
	DataServices getDataServices();
	Messaging getMessaging();
	Network getNetwork();
	Notifications getNotifications();
	Components getComponents();
	UserServices getUserServices();
	RegistrationService getRegistrationService();
	LoginService getLoginService();
	ShutdownService getShutdownService();
	void addApplicationListener(ApplicationListener listener);
	void removeApplicationListener(com.caltavel.event.ApplicationListener listener);
}

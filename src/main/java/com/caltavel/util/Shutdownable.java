package com.caltavel.util;

/**
 * A part of the application that the ShutdownService hands to its ShutdownController on shutdown.
 */
public interface Shutdownable {
}

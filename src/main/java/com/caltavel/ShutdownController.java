/*
 * Contract for closing each Shutdownable, then the controller itself.
 */
package com.caltavel;

import com.caltavel.util.Shutdownable;

public interface ShutdownController {
  
  public void shutdown();
  public boolean shutdown(Shutdownable shutdownable);
}

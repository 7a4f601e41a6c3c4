package com.caltavel;

import com.caltavel.util.Shutdownable;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This class is used to coordinate the shutting down of the caltavel data store.
 * It is expected that hooks will be add to shutdown each of the caltavel data store
 * services, databases, etc.
 */
public class ShutdownService {


  /**
   * The controller for the shutdown.
   */
  private ShutdownController shutdownController;


  /**
   * Shutdown hooks.
   */
  private ArrayList hooks;


  /**
   * 
   * Constructor
   *
   */
  public ShutdownService() {
  }


  /**
   * 
   * Constructor
   *
   */
  public ShutdownService(ShutdownController shutdownController) {

    this.shutdownController = shutdownController;
  }


  /**
   * Set the shutdown controller.
   * 
   * @param shutdownController
   */
  public void setShutdownController(ShutdownController shutdownController) {
    this.shutdownController = shutdownController;
  }


   /**
   * When the Caltavel Data Store is shutdown, give the hook and oppertunity to
   * shutdown any services, databases, etc. Each hook will be started in the
   * order they were added.
   * 
   * @param shutdownable
   */
  public void addShutdownHook(Shutdownable shutdownable) {
    addShutdownHook(shutdownable, 0);
  }


  /**
   * When the Caltavel Data Store is shutdown, give the hook and oppertunity to
   * shutdown any services, databases, etc. Each hook will be started in the
   * order of the position.
   * 
   * @param shutdownable
   * @param shutdownPosition
   */
  public void addShutdownHook(Shutdownable shutdownable, int shutdownPosition) {

    // create hooks
    if (hooks == null) {
      hooks = new ArrayList();
    }

    // Lower positions run first, and negative ones run before the default 0. Equal positions keep
    // insertion order because Collections.sort is stable.
    ShutdownPositionWrapper shutdownPositionWrapper = new ShutdownPositionWrapper(shutdownable, shutdownPosition);
    hooks.add(shutdownPositionWrapper);
  }


  /**
   * Tell the Caltavel Data Store to shutdown.
   */
  public void start() {

    // Without a controller no hook runs and the VM exits with status 0.
    if (shutdownController != null) {
  
      System.out.println("----- STARTING SHUTDOWN SERVICE -----");

      // process hooks
      if (hooks != null) {

        // prepare hooks to be executed
        Collections.sort(hooks);

        // execute hooks
        for (int i = 0; i < hooks.size(); i++) {

          // execute hook
          ShutdownPositionWrapper shutdownPositionWrapper = (ShutdownPositionWrapper) hooks.get(i);          
          Shutdownable shutdownable = shutdownPositionWrapper.getShutdownable();
          // Stopping here skips only the remaining hooks; the controller is still shut down below.
          if (!shutdownController.shutdown(shutdownable)) {
            break; // don't execute any more hooks
          }
        }
      }

      // shut down the controller after the hooks
      shutdownController.shutdown();

      System.out.println("----- SHUTDOWN SERVICE COMPLETED -----");
    } else {

      // there is no shutdown controller, so abort
      System.exit(0);
    }
  }


  /**
   * Ordered by position alone. Compared with any other type it reports equal.
   */
  protected static class ShutdownPositionWrapper implements Comparable {


    protected Shutdownable shutdownable;
    protected int shutdownPosition;


    public ShutdownPositionWrapper(Shutdownable shutdownable, int shutdownPosition) {

      this.shutdownable = shutdownable;
      this.shutdownPosition = shutdownPosition;
    }


    public Shutdownable getShutdownable() {
      return shutdownable;
    }


    public int getPosition() {
      return shutdownPosition;
    }


    public int compareTo(Object o) {

      // check if it is the right object
      if (o instanceof ShutdownPositionWrapper) {

        // check position
        if (this.shutdownPosition < ((ShutdownPositionWrapper) o).shutdownPosition) {
          return (-1);
        } else if (this.shutdownPosition > ((ShutdownPositionWrapper) o).shutdownPosition) {
          return (1);
        }
      }

      return (0);
    }
  }
}

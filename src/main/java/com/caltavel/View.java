/*
 * A view that observes changes and holds its Model and Controller.
 */
package com.caltavel;

public interface View extends Observer {
	public void setModel(Model model);

	public Model getModel();

	public void setController(Controller controller);

	public Controller getController();

} // end View

/*
 * Pairs a controller with its Model and View through setters and getters.
 */
package com.caltavel;

public interface Controller
{

    public void setModel(Model model);

    public Model getModel();

    public void setView(View view);

    public View getView();

}

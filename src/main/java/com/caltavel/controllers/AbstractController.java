/*
 * Keeps the model and view a controller works with; both are null until setModel and setView are
 * called, and each getter returns whatever was last set.
 */
package com.caltavel.controllers;

import com.caltavel.Controller;
import com.caltavel.Model;
import com.caltavel.View;

/**
 * Holds the Model and View that a controller links.
 */
public class AbstractController implements Controller
{
    private Model model;
    private View view;

    public void setModel(Model model)
    {
        this.model = model;
    }

    public Model getModel()
    {
        return model;
    }

    public void setView(View view)
    {
        this.view = view;
    }

    public View getView()
    {
        return view;
    }
}

package com.caltavel.concept;

/**
 * A line drawn in a project (1010).
 */
public class Line extends Concept
{
    private static final long serialVersionUID = 1L;

    Line()
    {
        super(1010);
    }
}

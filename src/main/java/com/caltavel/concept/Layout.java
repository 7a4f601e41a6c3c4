/*
 * Holds a 2-D placement as a six-value matrix. The constructors and setMatrix store a copy of the
 * array they are given, and getMatrix hands out a copy. So the stored array changes only through
 * translate and scaleAboutPoint, which rebuild an AffineTransform from it and write the result
 * back.
 */
package com.caltavel.concept;

import java.awt.geom.AffineTransform;
import java.io.Serializable;
import java.util.Arrays;

/**
 * A 2-D affine placement, kept as the six values of AffineTransform.getMatrix in the field matrix.
 * translate and scaleAboutPoint change that array in place.
 */
public class Layout implements Serializable
{
    private static final long serialVersionUID = 1L;

    private double[] matrix;
    private String arrangeAs = "default";

    public Layout()
    {
        this(new double[] {1, 0, 0, 1, 0, 0});
    }

    public Layout(double x, double y)
    {
        this(new double[] {1, 0, 0, 1, x, y});
    }

    public Layout(double[] matrix)
    {
        this.matrix = matrix.clone();
    }

    public double[] getMatrix()
    {
        return matrix.clone();
    }

    public void setMatrix(double[] matrix)
    {
        this.matrix = matrix.clone();
    }

    public String getArrangeAs()
    {
        return arrangeAs;
    }

    public void setArrangeAs(String arrangeAs)
    {
        this.arrangeAs = arrangeAs;
    }

    public void translate(double dx, double dy)
    {
        AffineTransform t = new AffineTransform(matrix);
        // The shift is in the layout's own scaled units: at scale 2, translate(5, 0) adds 10 to
        // matrix[4].
        t.translate(dx, dy);
        t.getMatrix(matrix);
    }

    public void scaleAboutPoint(double scale, double x, double y)
    {
        AffineTransform t = new AffineTransform(matrix);
        // Shifting to (x, y), scaling, then shifting back keeps (x, y) fixed; from the identity,
        // scale 2 about (10, 10) gives {2, 0, 0, 2, -10, -10}.
        t.translate(x, y);
        t.scale(scale, scale);
        t.translate(-x, -y);
        t.getMatrix(matrix);
    }

    public String toString()
    {
        return "Layout" + Arrays.toString(matrix) + " arrange-as=" + arrangeAs;
    }
}

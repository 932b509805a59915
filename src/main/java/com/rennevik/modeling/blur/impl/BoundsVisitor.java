/*
 * Computes the bounding rectangle of all ovals in a tree of rendering elements. Groups are
 * descended into, each oval becomes a circle whose bounds are merged into a running rectangle, and
 * other element types are skipped. The static bounds helper runs a new visitor over one group and
 * returns the result.
 */
package com.rennevik.modeling.blur.impl;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

import org.openscience.cdk.renderer.elements.ElementGroup;
import org.openscience.cdk.renderer.elements.IRenderingElement;
import org.openscience.cdk.renderer.elements.IRenderingVisitor;
import org.openscience.cdk.renderer.elements.OvalElement;

public class BoundsVisitor implements IRenderingVisitor {
    /**
     * Stays null until the first oval is visited, so getBounds returns null for a tree with no
     * ovals.
     */
    Rectangle2D bounds = null;
    AffineTransform transform = null;
    public void setTransform(AffineTransform transform) {
        this.transform = transform;
    }
    public void visit(IRenderingElement element) {
        if (element instanceof OvalElement) {
            visit((OvalElement) element);
        } else if (element instanceof ElementGroup) {
            visit((ElementGroup) element);
        }
    }
    public void visit(ElementGroup elementGroup) {
        elementGroup.visitChildren(this);
    }
    public void visit(OvalElement oval) {
        double radius = oval.radius;

        // The circle is centered on the oval's coordinates. For example, center (5,5) with radius
        // 2 gives a box from 3 to 7 on each axis.
        Shape s = new Ellipse2D.Double(
                oval.xCoord - radius,
                oval.yCoord - radius,
                2. * radius,
                2. * radius);
        // When a transform is set, the circle is mapped before measuring, so the bounds are in
        // transformed coordinates.
        if (transform != null) {
            s = transform.createTransformedShape(s);
        }
        if (bounds != null) {
            // Rectangle2D.add grows the stored rectangle to the union of both boxes.
            bounds.add(s.getBounds2D());
        } else {
            bounds = s.getBounds2D();
        }
    }

    public Rectangle2D getBounds() {
        return bounds;
    }
    static Rectangle2D bounds(AffineTransform transform,
                              ElementGroup group) {
        // A new visitor is used on each call, so bounds never carry over between calls.
        BoundsVisitor v = new BoundsVisitor();
        group.visitChildren(v);
        return v.getBounds();
    }
}

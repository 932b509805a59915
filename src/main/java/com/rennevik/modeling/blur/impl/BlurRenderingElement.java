package com.rennevik.modeling.blur.impl;

import org.openscience.cdk.renderer.elements.ElementGroup;
import org.openscience.cdk.renderer.elements.IRenderingElement;
import org.openscience.cdk.renderer.elements.IRenderingVisitor;

/**
 * A group of shapes that {@link AWTBlurRenderer} draws blurred; the stencil size is the amount of
 * blur that may bleed past the shapes.
 */
public class BlurRenderingElement implements IRenderingElement {

    private final ElementGroup node;
    /**
     * The renderer truncates this value to an int, so any fractional part has no effect on the
     * padding.
     */
    private final double stencilSize;

    public BlurRenderingElement(ElementGroup node, double stencilSize) {
        this.node = node;
        this.stencilSize = stencilSize;
    }

    public ElementGroup getNode() {
        return node;
    }

    public double getStencilSize() {
        return stencilSize;
    }

    @Override
    public void accept(IRenderingVisitor v) {
        // Through the CDK visitor interface this reaches visit(IRenderingElement). In
        // AWTBlurRenderer, that method sends blur elements to the blurring path.
        v.visit(this);
    }
}

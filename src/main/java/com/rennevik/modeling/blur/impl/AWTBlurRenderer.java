package com.rennevik.modeling.blur.impl;

import com.jhlabs.image.GaussianFilter;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.Arrays;

import org.openscience.cdk.renderer.RendererModel;
import org.openscience.cdk.renderer.elements.IRenderingElement;
import org.openscience.cdk.renderer.visitor.AWTDrawVisitor;

/**
 * Blur renderer that draws the blurred region off-screen and paints it through a Gaussian filter.
 */
public class AWTBlurRenderer extends AWTDrawVisitor {
    /**
     * Draws blur elements with a blur effect and everything else as the standard CDK visitor does.
     */
    public AWTBlurRenderer(Graphics2D g2) {
        super(g2);
    }

    /**
     * A blur element is rendered blurred and is then also passed to the base visitor.
     */
    public void visit(IRenderingElement element) {
        if (element instanceof BlurRenderingElement) {
            visit((BlurRenderingElement) element);
        }
        super.visit(element);
    }

    public void visit(BlurRenderingElement ele) {
        assert ele instanceof BlurRenderingElement;
        renderBlur(super.getGraphics(), transform, super.getRendererModel(), ele);
    }

    private void renderBlur(Graphics2D g, AffineTransform transform, RendererModel rendererModel,
                            BlurRenderingElement element) {



        // We draw the blur by drawing the region off-screen, then
        // filter the entire region to blur it.

        // Get the bounding box of the group of shapes to be blurred.
        Rectangle2D bounds2D
                = transform.createTransformedShape(
                BoundsVisitor.bounds(transform, element.getNode())).getBounds2D();
        // The off-screen region is the element's bounds padded so the blur can bleed off the edges.
        double factor = (int) element.getStencilSize() * 2;
        Rectangle2D bounds = new Rectangle2D.Double(bounds2D.getX() - factor, bounds2D.getY() - factor,
                bounds2D.getWidth() + 2 * factor, bounds2D.getHeight() + 2 * factor);

        calculateBounds(element, transform);

        // Create an off-screen image and create a graphics context we can use
        // to draw in it.

        BufferedImage image = new BufferedImage(
                (int) bounds.getWidth(), (int) bounds.getHeight(),
                BufferedImage.TYPE_INT_ARGB);


        // A TYPE_INT_ARGB image starts fully transparent, so only the drawn shapes show after
        // blurring.
        Graphics2D g2 = image.createGraphics();

        // Translate the graphics context so that everything drawn will appear at
        // the upper left corner of the image.
        AffineTransform ctm = new AffineTransform();
        // Offsets drawing by the region's origin.
        ctm.translate(-bounds.getX(), -bounds.getY());
        g2.setTransform(ctm);

        AWTDrawVisitor visitor = new AWTDrawVisitor(g2);
        visitor.setRendererModel(rendererModel);
        // The element is drawn with the same model transform as the main view.
        visitor.setTransform(transform);

        visitor.visit(element.getNode());

        g2.dispose();

        // Create the convolution matrix data.
        int matrixSize = 9;
        int kernelSize = 15;
        float[] blurKernel = new float[kernelSize * kernelSize];
        Arrays.fill(blurKernel, 0.111f);
        float[] blurRow = {
                0.111f, 0.111f, 0.111f, 0.111f, 0.111f, 0.111f, 0.111f, 0.111f, 0.111f
        };

        // Create the convolution operator using our matrix data
        ConvolveOp blurOp = new ConvolveOp(
                new Kernel(kernelSize, kernelSize, blurKernel),
                ConvolveOp.EDGE_ZERO_FILL, null);

        // The convolved result is not used; the Gaussian filter does the blurring.
        blurOp.filter(image, null);
        // Paints the image through a Gaussian filter of radius 40 at the region's position on the
        // target graphics.
        g.drawImage(image, new GaussianFilter(40),(int) bounds.getX(), (int) bounds.getY());
    }

    /**
     * Returns the model transform shifted so that the padded bounds start at (0,0).
     */
    AffineTransform calculateBounds(BlurRenderingElement element, AffineTransform transform) {
        // amount of blur to apply.
        int margin = (int)element.getStencilSize();

        // Get the bounding box of the group of shapes to be blurred.
        Rectangle2D bounds2D
                = transform.createTransformedShape(
                BoundsVisitor.bounds(transform, element.getNode())).getBounds2D();

        // Add some extra room for blur to bleed off the edges.
        double factor = margin*2;
        // Pads each side by twice the stencil size. Stencil 5 gives a pad of 10, so the width and
        // height each grow by 20.
        bounds2D.setFrame(bounds2D.getX() - factor, bounds2D.getY() - factor,
                bounds2D.getWidth() + 2*factor, bounds2D.getHeight() + 2*factor);
        AffineTransform boundsTransform
                = new AffineTransform(transform);
        boundsTransform.translate(-bounds2D.getX(), -bounds2D.getY());
        return boundsTransform;
    }
}

/*
 * Draws a molecule image in which a chosen set of atoms is highlighted. Each atom in the set is
 * given the value 1.0 and coloured through a three-point gradient running from the background
 * colour through a fixed grey to the highlight colour. Both colours are kept in fields so that
 * changing either one rebuilds the whole gradient from both current values and installs it on the
 * superclass.
 */
package com.rennevik.chem.io.out;

import com.rennevik.util.Statistics;
import com.rennevik.bloom.GradientPoint;
import com.rennevik.bloom.IColorGradient;
import com.rennevik.bloom.MultipointGradient;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;

public class MoleculeSignificantSignatureDepictor extends MoleculeImageDepictor {
    private static final Color DEFAULT_GREY_COLOR = Statistics.fromHex("#E4E4E4");
    private static final Color DEFAULT_BLUE_COLOR = Color.BLUE;

    /**
     * These two fields are read only to rebuild the gradient; the superclass holds the gradient
     * that is actually used.
     */
    private Color backgroundColor;
    private Color highlightColor;

    public MoleculeSignificantSignatureDepictor() {
        this(DEFAULT_BLUE_COLOR, DEFAULT_GREY_COLOR);
    }

    public MoleculeSignificantSignatureDepictor(Color highlightColor) {
        this(highlightColor, DEFAULT_GREY_COLOR);
    }

    public MoleculeSignificantSignatureDepictor(Color highlightColor,
                                                Color backgroundColor) {
        // createGradient is static and takes its arguments directly because the fields cannot be
        // read before super() returns; they are assigned afterwards.
        super(createGradient(backgroundColor, highlightColor));
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
    }

    public void setHighlightColor(Color color) {
        this.highlightColor = color;
        this.updateGradient();
    }

    public void setBackgroundColor(Color color) {
        this.backgroundColor = color;
        this.updateGradient();
    }

    private void updateGradient() {
        // A new gradient object is built on each setter call rather than being modified in place.
        super.setColorGradient(createGradient(backgroundColor, highlightColor));
    }

    /**
     * Creates a gradient between background color, grey and highlight color.
     */
    private static IColorGradient createGradient(Color backgroundColor,
                                                 Color highlightColor) {
        // The points sit at 0.1, 0.2 and 0.4. The middle grey is the fixed hex value, so it does
        // not follow a custom background colour.
        return new MultipointGradient(Arrays.asList(
                GradientPoint.of(backgroundColor, 0.1f),
                GradientPoint.of(Statistics.fromHex("#E4E4E4"), 0.2f),
                GradientPoint.of(highlightColor, 0.4f)
        ));
    }

    public BufferedImage depict(IAtomContainer molecule, Set<IAtom> atomSignature) {
        // Atoms outside the signature get no entry at all, rather than a value of 0.
        Map<IAtom, Double> atomToValueMap = new HashMap();
        for (IAtom atom : atomSignature) {
            // Every highlighted atom gets the same value, so all of them map to one gradient
            // position.
            atomToValueMap.put(atom, 1d);
        }
        return super.depictImage(molecule, atomToValueMap);
    }
}

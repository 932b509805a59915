/*
 * Renders a molecule as an image by passing a per-atom value map straight to the inherited
 * depictImage, colouring values through an IColorGradient that is either supplied or taken from
 * GradientFactory's default bloom gradient.
 */
package com.rennevik.chem.io.out;

import com.rennevik.bloom.IColorGradient;
import com.rennevik.depict.GradientFactory;

import java.awt.image.BufferedImage;
import java.util.Map;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * A {@link MoleculeImageDepictor} implementation that uses a {@link IColorGradient}
 * to produce a {@link BufferedImage} representing a molecule.
 */
public class MoleculeGradientDepictor
    extends MoleculeImageDepictor {

    public MoleculeGradientDepictor() {
        super(GradientFactory.getDefaultBloomGradient());
    }

    public MoleculeGradientDepictor(IColorGradient gradient) {
        super(gradient);
    }

    /**
     * Only delegates to the superclass, so the gradient returned is whatever the superclass
     * currently holds.
     */
    @Override
    public IColorGradient getColorGradient() {
        return super.getColorGradient();
    }

    /**
     * The map is passed unchanged, so this is a public entry point to the inherited depictImage.
     */
    public BufferedImage depict(IAtomContainer molecule, Map<IAtom, Double> molToData) {
        return super.depictImage(molecule, molToData);
    }
}

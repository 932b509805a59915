/*
 * Wraps one MoleculeDepictor built from the given gradient and exposes its gradient, atom-number
 * and size settings. Subclasses and MoleculeFigure change the image through this object, and
 * depictImage draws with whatever settings are current at that moment.
 */
package com.rennevik.chem.io.out;

import com.rennevik.bloom.IColorGradient;
import com.rennevik.depict.MoleculeDepictor;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Map;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Base of the molecule depictors: holds the image settings and draws a molecule with a colour per
 * atom value through a {@link MoleculeDepictor}.
 */
public abstract class MoleculeImageDepictor {

	/**
	 * Created once in the constructor and owned by this object; every setter here writes straight
	 * into it, so a change holds for all later depictions.
	 */
	private final MoleculeDepictor depictor;

	protected MoleculeImageDepictor(IColorGradient gradient) {
		this.depictor = new MoleculeDepictor(gradient);
	}

	public IColorGradient getColorGradient() {
		return depictor.getColorGradient();
	}

	public void setColorGradient(IColorGradient gradient) {
		depictor.setColorGradient(gradient);
	}

	/**
	 * Values are keyed by atom object and passed to MoleculeDepictor.depict unchanged.
	 */
	protected BufferedImage depictImage(IAtomContainer molecule, Map<IAtom, Double> atomValues) {
		return depictor.depict(molecule, atomValues);
	}

	public void setDepictAtomNumbers(boolean depictAtomNumbers) {
		depictor.setShowAtomNumbers(depictAtomNumbers);
	}

	public void setAtomNumberColor(Color color) {
		depictor.setAtomNumberColor(color);
	}

	public int getImageWidth() {
		return depictor.getImageWidth();
	}

	public void setImageWidth(int width) {
		depictor.setImageWidth(width);
	}

	public int getImageHeight() {
		return depictor.getImageHeight();
	}

	public void setImageHeight(int height) {
		depictor.setImageHeight(height);
	}
}

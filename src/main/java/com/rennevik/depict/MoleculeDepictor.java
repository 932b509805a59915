package com.rennevik.depict;

import com.rennevik.bloom.IColorGradient;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.openscience.cdk.depict.DepictionGenerator;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObject;
import org.openscience.cdk.renderer.generators.standard.StandardGenerator;

/**
 * Draws a molecule with a coloured glow around each atom that has a value: the value (in [-1, 1])
 * picks the colour from the gradient. Bonds between two such atoms glow in the colour of the mean
 * of their values. Atoms without a value are drawn plain.
 */
public class MoleculeDepictor {

	private IColorGradient colorGradient;
	private Font font;
	private int imageWidth = 400;
	private int imageHeight = 400;
	private boolean showAtomNumbers = false;
	private Color atomNumberColor = Color.BLUE;
	/**
	 * This multiplies the base annotation scale of 0.5 used in depict.
	 */
	private double atomNumberScaleFactor = 1;

	public MoleculeDepictor(IColorGradient colorGradient) {
		this.colorGradient = colorGradient;
	}

	public IColorGradient getColorGradient() {
		return colorGradient;
	}

	public void setColorGradient(IColorGradient colorGradient) {
		this.colorGradient = colorGradient;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	public boolean getShowAtomNumbers() {
		return showAtomNumbers;
	}

	public void setShowAtomNumbers(boolean showAtomNumbers) {
		this.showAtomNumbers = showAtomNumbers;
	}

	public void setAtomNumberColor(Color atomNumberColor) {
		this.atomNumberColor = atomNumberColor;
	}

	public void setAtomNumberScaleFactor(double atomNumberScaleFactor) {
		this.atomNumberScaleFactor = atomNumberScaleFactor;
	}

	/**
	 * Depicts the molecule at the set image size. 2D coordinates are generated on the molecule when
	 * it has none; the highlight colours are removed again afterwards.
	 *
	 * @throws IllegalArgumentException if the molecule cannot be depicted
	 */
	public BufferedImage depict(IAtomContainer mol, Map<IAtom, Double> atomValues) {
		// Every object given a highlight colour is recorded, so the finally block removes exactly
		// those and the caller's molecule is left without them.
		List<IChemObject> coloured = new ArrayList<>();
		try {
			if (atomValues != null) {
				for (Map.Entry<IAtom, Double> e : atomValues.entrySet()) {
					// Atoms whose value is null are skipped. They are drawn plain, and their bonds
					// get no glow.
					if (e.getValue() != null) {
						highlight(e.getKey(), e.getValue(), coloured);
					}
				}
				// A bond glows only when both of its ends have values. Example: ends at -1 and 0.5
				// glow in the colour for -0.25.
				for (IBond bond : mol.bonds()) {
					Double begin = atomValues.get(bond.getBegin());
					Double end = atomValues.get(bond.getEnd());
					if (begin != null && end != null) {
						highlight(bond, (begin + end) / 2, coloured);
					}
				}
			}
			// A new generator is built on each call, so changes to size and font apply to the next
			// depiction. Example: a 400 by 340 image gets zoom 1.7 and margin 17.
			DepictionGenerator generator = (font != null ? new DepictionGenerator(font) : new DepictionGenerator())
					.withSize(imageWidth, imageHeight)
					.withBackgroundColor(Color.WHITE)
					// bond length grows with the image; larger molecules are scaled down to fit
					.withZoom(Math.min(imageWidth, imageHeight) / 200.0)
					// room for the glow around the outermost atoms
					.withMargin(Math.min(imageWidth, imageHeight) / 20.0)
					.withOuterGlowHighlight();
			if (showAtomNumbers) {
				// Atom numbers are the atom indices (from 0) that atom values are keyed by
				int index = 0;
				// Any annotation label the caller had set on these atoms is overwritten here and
				// removed in the finally block.
				for (IAtom atom : mol.atoms()) {
					atom.setProperty(StandardGenerator.ANNOTATION_LABEL, Integer.toString(index++));
				}
				generator = generator.withAnnotationColor(atomNumberColor)
						.withAnnotationScale(0.5 * atomNumberScaleFactor);
			}
			return generator.depict(mol).toImg();
		} catch (CDKException e) {
			// The checked CDKException is wrapped so callers need not declare it. The original is
			// kept as the cause.
			throw new IllegalArgumentException("Could not depict molecule: " + e.getMessage(), e);
		} finally {
			for (IChemObject o : coloured) {
				o.removeProperty(StandardGenerator.HIGHLIGHT_COLOR);
			}
			if (showAtomNumbers) {
				for (IAtom atom : mol.atoms()) {
					atom.removeProperty(StandardGenerator.ANNOTATION_LABEL);
				}
			}
		}
	}

	/**
	 * The colour is chosen here, so a later change to the gradient does not affect this depiction.
	 */
	private void highlight(IChemObject o, double value, List<IChemObject> coloured) {
		o.setProperty(StandardGenerator.HIGHLIGHT_COLOR, colorGradient.getColor(value));
		coloured.add(o);
	}
}

package com.rennevik.chem.io.out;

import com.rennevik.chem.io.out.fields.FigureField;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * A molecule image with the fields stacked under it. The whole figure has the depictor's image
 * width and height; the molecule gets the height the fields leave over.
 */
public class MoleculeFigure {

	private final BufferedImage image;

	/**
	 * Only the builders create figures.
	 */
	private MoleculeFigure(BufferedImage image) {
		this.image = image;
	}

	/**
	 * Writes the figure as a PNG.
	 */
	public void saveToFile(File file) throws IOException {
		// ImageIO.write returns false when no writer handles the format. Turning that into an
		// exception keeps a missing file from going unnoticed.
		if (!ImageIO.write(image, "png", file)) {
			throw new IOException("No PNG writer available for " + file);
		}
	}

	/**
	 * Fields are drawn in the order they were added, top to bottom under the molecule.
	 */
	private abstract static class FigureBuilder {

		private final MoleculeImageDepictor depictor;
		private final List<FigureField> fields = new ArrayList<>();

		FigureBuilder(MoleculeImageDepictor depictor) {
			this.depictor = depictor;
		}

		public void addFieldUnderImg(FigureField field) {
			fields.add(field);
		}

		/**
		 * Fields are rendered first because their total height decides how much height the
		 * molecule gets. Example: height 400 with 60 pixels of fields leaves the molecule 340.
		 * With 300 pixels of fields the molecule keeps 200 (half), and the figure grows to 500.
		 */
		MoleculeFigure compose(Supplier<BufferedImage> depictMolecule) {
			int width = depictor.getImageWidth();
			int height = depictor.getImageHeight();
			List<BufferedImage> fieldImages = new ArrayList<>();
			int fieldsHeight = 0;
			for (FigureField f : fields) {
				BufferedImage img = f.render(width);
				fieldImages.add(img);
				fieldsHeight += img.getHeight();
			}
			// The molecule keeps at least half the height, so many fields make the figure taller
			// rather than squeezing the molecule away.
			depictor.setImageHeight(Math.max(height - fieldsHeight, height / 2));
			BufferedImage mol;
			try {
				mol = depictMolecule.get();
			} finally {
				// The depictor is shared, so its height is restored even when depiction throws.
				// Each later figure then starts from the configured height.
				depictor.setImageHeight(height);
			}

			// The height is taken from the molecule image actually returned, not from the height
			// that was requested.
			BufferedImage out = new BufferedImage(width, mol.getHeight() + fieldsHeight, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = out.createGraphics();
			g.setColor(Color.WHITE);
			// The white fill shows through wherever the molecule or field images do not cover the
			// area.
			g.fillRect(0, 0, out.getWidth(), out.getHeight());
			g.drawImage(mol, 0, 0, null);
			int y = mol.getHeight();
			for (BufferedImage img : fieldImages) {
				g.drawImage(img, 0, y, null);
				y += img.getHeight();
			}
			g.dispose();
			return new MoleculeFigure(out);
		}
	}

	/**
	 * Figure of a molecule coloured by a value per atom (atom index to value in [-1, 1]).
	 */
	public static class GradientFigureBuilder extends FigureBuilder {

		/**
		 * This is the same object the base class holds, kept with its specific type so depict can
		 * be called on it.
		 */
		private final MoleculeGradientDepictor depictor;

		public GradientFigureBuilder(MoleculeGradientDepictor depictor) {
			super(depictor);
			this.depictor = depictor;
		}

		public MoleculeFigure build(IAtomContainer molecule, Map<Integer, Double> atomValues) {
			Map<IAtom, Double> values = new LinkedHashMap<>();
			for (Map.Entry<Integer, Double> e : atomValues.entrySet()) {
				// Keys must be atom indices of this molecule. The LinkedHashMap keeps the caller's
				// iteration order.
				values.put(molecule.getAtom(e.getKey()), e.getValue());
			}
			return compose(() -> depictor.depict(molecule, values));
		}
	}

	/**
	 * Figure of a molecule with the atoms of its significant signature (atom indices) highlighted.
	 */
	public static class SignificantSignatureFigureBuilder extends FigureBuilder {

		private final MoleculeSignificantSignatureDepictor depictor;

		public SignificantSignatureFigureBuilder(MoleculeSignificantSignatureDepictor depictor) {
			super(depictor);
			this.depictor = depictor;
		}

		public MoleculeFigure build(IAtomContainer molecule, Set<Integer> atoms) {
			Set<IAtom> highlight = new HashSet<>();
			for (Integer i : atoms) {
				// Duplicate indices collapse to one atom in the set.
				highlight.add(molecule.getAtom(i));
			}
			return compose(() -> depictor.depict(molecule, highlight));
		}
	}
}

/*
 * Checks that molecule figures saved as PNG keep their size and colour the molecule as expected.
 * Each test parses the same SMILES molecule, builds a figure through a MoleculeFigure builder with
 * fields under the image, and saves it in a JUnit temporary directory. It then reads the file back
 * to check the dimensions and counts pixels near a given colour in the upper half, where the
 * molecule is drawn.
 */
package com.rennevik.chem.io.out;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennevik.chem.io.out.fields.ColorGradientField;
import com.rennevik.chem.io.out.fields.PValuesField;
import com.rennevik.depict.GradientFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

public class MoleculeFigureTest {

	@TempDir
	Path dir;

	private static IAtomContainer molecule() throws Exception {
		return new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles("Nc1ccc(cc1)C(=O)OCC");
	}

	/** Counts pixels in the top (molecule) half that are close to the given RGB. */
	private static int count(BufferedImage img, int r, int g, int b) {
		int n = 0;
		// Only rows of the upper half are scanned, so the fields drawn under the molecule stay out
		// of the count.
		for (int y = 0; y < img.getHeight() / 2; y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				int rgb = img.getRGB(x, y);
				// A pixel counts when every channel is within 39 of the target (strictly less than
				// 40).
				if (Math.abs(((rgb >> 16) & 0xff) - r) < 40 && Math.abs(((rgb >> 8) & 0xff) - g) < 40
						&& Math.abs((rgb & 0xff) - b) < 40) {
					n++;
				}
			}
		}
		return n;
	}

	@Test
	public void gradientFigureWithFieldsHasTheAskedSize() throws Exception {
		IAtomContainer m = molecule();
		MoleculeGradientDepictor d = new MoleculeGradientDepictor(GradientFactory.getRedBlueGradient());
		d.setImageWidth(320);
		d.setImageHeight(280);
		d.setDepictAtomNumbers(true);
		Map<Integer, Double> values = new LinkedHashMap<>();
		// Every atom index gets the same value 1.0, so the whole molecule should come out in one
		// colour of the gradient.
		for (int i = 0; i < m.getAtomCount(); i++) {
			values.put(i, 1.0);
		}
		Map<String, Double> pValues = new LinkedHashMap<>();
		// Two labels' p-values, shown in a field under the molecule image.
		pValues.put("A", 0.7);
		pValues.put("B", 0.1);
		MoleculeFigure.GradientFigureBuilder b = new MoleculeFigure.GradientFigureBuilder(d);
		b.addFieldUnderImg(new PValuesField(pValues));
		b.addFieldUnderImg(new ColorGradientField(d));
		File f = dir.resolve("grad.png").toFile();
		b.build(m, values).saveToFile(f);

		BufferedImage img = ImageIO.read(f);
		// The figure keeps the requested 320 by 280 size even with two fields added under the
		// image.
		assertEquals(320, img.getWidth());
		assertEquals(280, img.getHeight());
		// every atom is +1, which red:blue draws blue; nothing in the molecule is red
		assertTrue(count(img, 0, 0, 255) > 100);
		assertEquals(0, count(img, 255, 0, 0));
	}

	@Test
	public void significantSignatureFigureHighlightsInBlueByDefault() throws Exception {
		IAtomContainer m = molecule();
		MoleculeSignificantSignatureDepictor d = new MoleculeSignificantSignatureDepictor();
		MoleculeFigure.SignificantSignatureFigureBuilder b = new MoleculeFigure.SignificantSignatureFigureBuilder(d);
		b.addFieldUnderImg(new ColorGradientField(d));
		File f = dir.resolve("ss.png").toFile();
		// Atoms 0, 1 and 2 are the ones highlighted.
		b.build(m, Set.of(0, 1, 2)).saveToFile(f);

		BufferedImage img = ImageIO.read(f);
		// No size was set on this depictor, so these assertions check its default 400 by 400
		// figure.
		assertEquals(400, img.getWidth());
		assertEquals(400, img.getHeight());
		assertTrue(count(img, 0, 0, 255) > 100, "highlighted atoms are blue");
	}
}

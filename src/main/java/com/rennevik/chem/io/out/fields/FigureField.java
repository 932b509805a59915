package com.rennevik.chem.io.out.fields;

import java.awt.image.BufferedImage;

/**
 * A strip drawn under the molecule in a {@code MoleculeFigure}.
 */
public interface FigureField {

	/**
	 * Draws the field at the given width (the height is the field's own).
	 */
	BufferedImage render(int width);

}

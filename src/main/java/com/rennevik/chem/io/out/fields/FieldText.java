/*
 * Gives every field the same font scale, padding and drawing set-up for a given image width.
 */
package com.rennevik.chem.io.out.fields;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Fonts and drawing set-up shared by the fields.
 */
final class FieldText {

	static final Color TEXT_COLOR = Color.BLACK;

	private FieldText() {}

	/** Font size 1/30 of the width, at least 10 (400px gives 13). */
	static Font font(int width) {
		return new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(10, width / 30));
	}

	static int padding(int width) {
		// Padding steps from 2 to 5 pixels once the width reaches 400.
		return width >= 400 ? 5 : 2;
	}

	static Graphics2D graphics(BufferedImage image, Font font) {
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		// The image is cleared to white before the text colour is set, so callers get a blank
		// canvas ready for text; they must dispose the returned graphics.
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setFont(font);
		g.setColor(TEXT_COLOR);
		return g;
	}
}

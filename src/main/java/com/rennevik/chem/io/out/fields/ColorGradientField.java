/*
 * Renders a legend image from whatever gradient the depictor holds at each call, so a gradient set
 * after the field was created still shows. The image has a row of sign labels above a bar sampled
 * one pixel column at a time.
 */
package com.rennevik.chem.io.out.fields;

import com.rennevik.bloom.IColorGradient;
import com.rennevik.chem.io.out.MoleculeImageDepictor;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Colour legend: the depictor's gradient as a bar from -1 (left) to +1 (right), with "−", "0" and
 * "+" above it.
 */
public class ColorGradientField implements FigureField {

	private final MoleculeImageDepictor depictor;

	public ColorGradientField(MoleculeImageDepictor depictor) {
		this.depictor = depictor;
	}

	@Override
	public BufferedImage render(int width) {
		Font font = FieldText.font(width);
		Font signFont = font.deriveFont((float) (font.getSize() * 1.2));
		int padding = FieldText.padding(width);
		// A 1x1 scratch image supplies the font metrics, because the real image's height depends
		// on them.
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		Graphics2D pg = probe.createGraphics();
		FontMetrics metrics = pg.getFontMetrics(font);
		FontMetrics signMetrics = pg.getFontMetrics(signFont);
		pg.dispose();
		int textHeight = signMetrics.getHeight();
		// The bar is half the plain text height, but never less than 2 pixels.
		int barHeight = Math.max(2, metrics.getHeight() / 2);

		BufferedImage img = new BufferedImage(width, textHeight + barHeight + 2 * padding, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = FieldText.graphics(img, font);
		int baseline = signMetrics.getAscent();
		g.setFont(signFont);
		g.drawString("\u2212", 2 * padding, baseline);
		g.drawString("+", width - signMetrics.stringWidth("+") - 2 * padding, baseline);
		g.setFont(font);
		g.drawString("0", width / 2 - metrics.stringWidth("0") / 2, baseline);

		IColorGradient gradient = depictor.getColorGradient();
		int barWidth = width - 2 * padding;
		// The bar starts right below the sign row, which leaves the extra 2*padding of height
		// underneath it.
		int barTop = textHeight;
		for (int k = 0; k < barWidth; k++) {
			// Maps pixel column k to a value. Width 400 gives padding 5 and barWidth 390, so k=0
			// is -1 and k=389 is +1. A bar one pixel wide uses 0.
			double v = barWidth > 1 ? -1 + 2.0 * k / (barWidth - 1) : 0;
			g.setColor(gradient.getColor(v));
			g.fillRect(padding + k, barTop, 1, barHeight);
		}
		g.dispose();
		return img;
	}
}

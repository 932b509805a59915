/*
 * Renders a text block of one row per map entry, in the map's iteration order. Each row has an
 * italic p before the bracketed label and its value.
 */
package com.rennevik.chem.io.out.fields;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Map;

/**
 * One row per label: an italic "p" followed by "[label]=value".
 */
public class PValuesField implements FigureField {

	private final Map<String, Double> pValues;

	public PValuesField(Map<String, Double> pValues) {
		this.pValues = pValues;
	}

	@Override
	public BufferedImage render(int width) {
		Font font = FieldText.font(width);
		Font symbolFont = font.deriveFont(Font.ITALIC);
		int padding = FieldText.padding(width);
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		Graphics2D pg = probe.createGraphics();
		FontMetrics metrics = pg.getFontMetrics(font);
		FontMetrics symbolMetrics = pg.getFontMetrics(symbolFont);
		pg.dispose();
		// Every row uses the plain font's height, including the row's italic p.
		int rowHeight = metrics.getHeight();
		int rows = pValues.size();

		// Height is one row height per entry plus padding above, between and below the rows. Two
		// rows of height 16 with padding 5 give 32+15=47. An empty map still yields a strip one
		// padding high.
		BufferedImage img = new BufferedImage(width, rows * rowHeight + (rows + 1) * padding, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = FieldText.graphics(img, font);
		int y = padding;
		for (Map.Entry<String, Double> entry : pValues.entrySet()) {
			int baseline = y + metrics.getAscent();
			g.setFont(symbolFont);
			g.drawString("p", padding, baseline);
			g.setFont(font);
			// The label text starts where the italic p ends.
			g.drawString("[" + entry.getKey() + "]=" + entry.getValue(), padding + symbolMetrics.stringWidth("p"), baseline);
			y += rowHeight + padding;
		}
		g.dispose();
		return img;
	}
}

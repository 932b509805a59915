package com.rennevik.modeling.io.chemwriter;

import com.rennevik.bloom.IColorGradient;
import com.rennevik.depict.GradientFactory;
import com.rennevik.depict.MoleculeDepictor;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared base for molecule depictors: owns the underlying MoleculeDepictor, the legend fonts and
 * metrics, and the lazily rebuilt legend settings.
 */
public abstract class MolImageDepictor {

	private static final Logger LOG = LoggerFactory
			.getLogger(MolImageDepictor.class);
	private MoleculeDepictor mBloomDepictor;
	private boolean useLegend = true;
	private boolean useVerboseLegend = true;
	private boolean atomNumberScaleSet = false;
	private Color backgroundColor = Color.WHITE;
	static final Color textColor = Color.BLACK;
	/**
	 * Dirty flag: every setter that affects legend layout sets it, and updateLegendMetrics clears
	 * it after recomputing fonts, padding and metrics.
	 */
	private boolean legendNeedsUpdate = true;
	private boolean legendFontSizeSet = false;
	private boolean legendFontSet = false;
	private boolean startNumberingAt1 = false;
	/**
	 * -1 until updateLegendMetrics has run; legend images must not be sized before that.
	 */
	int legendTextHeight = -1;
	int legendPadding = 5;
	boolean legendFlag = false;
	boolean centerLegend = true;
	Font legendFont = new Font(Font.SANS_SERIF, Font.PLAIN, 13);
	Font symbolFont = new Font(Font.SANS_SERIF, Font.ITALIC, 13);
	/**
	 * Null until updateLegendMetrics runs; the legend drawing methods dereference it unchecked.
	 */
	FontMetrics legendMetrics;
	FontMetrics symbolMetrics;

	MolImageDepictor() {
		super();
		this.mBloomDepictor = null;
		this.mBloomDepictor = new MoleculeDepictor(
				GradientFactory.getDefaultBloomGradient());
		this.mBloomDepictor.setFont(legendFont);
		// Both constructors start at 400x400 without calling the setters, so the atom-number scale
		// stays at the depictor's own default until a size is set.
		this.mBloomDepictor.setImageHeight(400);
		mBloomDepictor.setImageWidth(400);
	}

	MolImageDepictor(IColorGradient gradient) {
		super();
		this.mBloomDepictor = null;
		// A null gradient falls back to the default bloom gradient, so getGradient never returns
		// null right after construction.
		if (gradient == null) {
			gradient = GradientFactory.getDefaultBloomGradient();
		}
		this.mBloomDepictor = new MoleculeDepictor(gradient);
		this.mBloomDepictor.setFont(legendFont);
		this.mBloomDepictor.setImageHeight(400);
		mBloomDepictor.setImageWidth(400);
	}

	/**
	 * Method that creates an base64 String representation of the predicted
	 * image. The predicted properties array can be null.
	 * 
	 * @param mol
	 *            the molecule
	 * @param heatmaps
	 *            the verbose gradient map, preferrably an integer array
	 * @param legendValues
	 *            the values mapped to the legend
	 * @return the base64 encoded png image
	 */
	public String depictMoleculeToBase64(IAtomContainer mol,
			Map<? extends Object, ? extends Number> heatmaps,
			Map<String, Double> legendValues) {
		BufferedImage image = depictMolecule(mol, heatmaps, legendValues);
		return ImageUtils.convertToBase64(image);
	}

	/**
	 * Method that creates an representative image of the predicted molecule.
	 * Scale, gradient and colors are subject to selective values. Color
	 * gradient from this abstract class is employed.
	 * <p>
	 * Subclasses of this abstract class must implement their own logic for the
	 * gradient and should in most cases be employed alongside this method.
	 * 
	 * @param mol
	 *            the molecule
	 * @param colorValues
	 *            the colors for atoms
	 * @param legendValues
	 *            the values of the legend
	 * @return the image of the molecule
	 */
	public abstract BufferedImage depictMolecule(IAtomContainer mol,
			Map<? extends Object, ? extends Number> colorValues,
			Map<String, Double> legendValues);

	/**
	 * Method that creates an representative image of the predicted molecule and
	 * writes it to a passed file. The predicted properties array can be null.
	 * 
	 * @param mol
	 *            the molecule
	 * @param heatmaps
	 *            the gradient with atoms and their values
	 * @param legendValues
	 *            the values of the legend
	 * @param output
	 *            the file to write to
	 * @throws IOException
	 *             if the image could not be written
	 */
	public void depictMoleculeToFile(IAtomContainer mol,
			Map<? extends Object, ? extends Number> heatmaps,
			Map<String, Double> legendValues, File output) throws IOException {
		BufferedImage image = depictMolecule(mol, heatmaps, legendValues);
		try {
			ImageIO.write(image, "png", output);
			LOG.debug("Wrote predicted imagefile " + output);
		} catch (IOException e) {
			LOG.debug("Could not generate output image " + output, e);
			throw e;
		}
	}

	public IColorGradient getGradient() {
		return mBloomDepictor.getColorGradient();
	}

	public void setGradient(IColorGradient colorGradient) {
		mBloomDepictor.setColorGradient(colorGradient);
		// The gradient bar in MolGradientDepictor is cached by width only, so this flag alone does
		// not redraw it.
		legendNeedsUpdate = true;
	}

	public int getLegendFontSize() {
		if (legendNeedsUpdate) {
			updateLegendMetrics();
		}
		return this.legendFont.getSize();
	}

	/**
	 * Sets the custom legend font-size.
	 * <p>
	 * Size must be at least 10px high.
	 * 
	 * @param fontSize
	 *            the font-size in px
	 * @throws IllegalArgumentException
	 *             if font-size is less than 10px
	 */
	public void setLegendFontSize(int fontSize)
			throws IllegalArgumentException {
		// Anything under 10 is rejected; a valid size marks the font as user-chosen, so
		// auto-sizing from the image side stops.
		if (fontSize < 10) {
			throw new IllegalArgumentException("font size must be >= 10px");
		} else {
			legendFontSizeSet = true;
			if (this.legendFont == null) {
				this.legendFont = new Font(Font.SANS_SERIF, Font.PLAIN, fontSize);
			} else {
				this.legendFont = this.legendFont.deriveFont((float) fontSize);
			}
			if (this.symbolFont == null) {
				this.symbolFont = new Font(Font.SANS_SERIF, Font.ITALIC, fontSize);
			} else {
				this.symbolFont = this.symbolFont.deriveFont((float) fontSize);
			}
			legendNeedsUpdate = true;
		}
	}

	public boolean getDepictAtomNumbers() {
		return mBloomDepictor.getShowAtomNumbers();
	}

	public void setDepictAtomNumbers(boolean depictAtomNumbers) {
		mBloomDepictor.setShowAtomNumbers(depictAtomNumbers);
	}

	/**
	 * Sets the atom number color.
	 * 
	 * @param color
	 *            the color to use
	 */
	public void setAtomNumberColor(Color color) {
		mBloomDepictor.setAtomNumberColor(color);
	}

	public int getImageWidth() {
		return mBloomDepictor.getImageWidth();
	}

	/**
	 * Sets the image width and updates auto-scaling sizes. Legend widths are
	 * not affected since they scale automatically.
	 * <p>
	 * 
	 * @param width
	 *            the image width to set
	 */
	public void setImageWidth(int width) {
		mBloomDepictor.setImageWidth(width);
		// A manually set scale factor survives resizing; only the automatic scale is recomputed.
		if (!atomNumberScaleSet) {
			updateAtomNumberScale();
		}
		legendNeedsUpdate = true;
	}

	public int getImageHeight() {
		return mBloomDepictor.getImageHeight();
	}

	/**
	 * Sets the image height and updates auto-scaling sizes. Legend heights are
	 * not affected since they scale automatically.
	 * <p>
	 * 
	 * @param height
	 *            the image height to set
	 */
	public void setImageHeight(int height) {
		mBloomDepictor.setImageHeight(height);
		if (!atomNumberScaleSet) {
			updateAtomNumberScale();
		}
		legendNeedsUpdate = true;
	}

	/**
	 * Scales the atom numbers up for images whose smaller side exceeds 400px.
	 */
	private void updateAtomNumberScale() {
		int smallerSide = smallerImageSide();
		// Above 400px the factor grows linearly, e.g. smaller side 800 gives 1 + 0.075 * 2 = 1.15;
		// at or below 400 it is 1.
		if (smallerSide > 400) {
			double atomNumberScaleFactor;
			atomNumberScaleFactor = 1 + (0.075 * smallerSide / 400.0);
			LOG.debug("Atom number scale factor: " + atomNumberScaleFactor);
			mBloomDepictor.setAtomNumberScaleFactor(atomNumberScaleFactor);
		} else {
			mBloomDepictor.setAtomNumberScaleFactor(1);
		}
	}

	/**
	 * Manually sets the atom number scale factor. This overrides the automatic
	 * sizing of the images.
	 * 
	 * @param atomNumberScaleFactor
	 *            the scale factor to use
	 */
	public void setAtomNumberScaleFactor(double atomNumberScaleFactor) {
		mBloomDepictor.setAtomNumberScaleFactor(atomNumberScaleFactor);
		this.atomNumberScaleSet = true;
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
		legendNeedsUpdate = true;
	}

	public Font getLegendFont() {
		return this.legendFont;
	}

	public void setLegendFont(Font font) {
		this.legendFontSet = true;
		this.legendFont = font;
		// The symbol font is always the italic form of the given font; a null font fails here.
		this.symbolFont = font.deriveFont(Font.ITALIC);
		legendNeedsUpdate = true;
	}

	/**
	 * Resets the atom number scale factor to the default behavior, running off
	 * image height and width.
	 * <p>
	 * 
	 * @see #setAtomNumberScaleFactor(double)
	 */
	public void useDefaultAtomNumberScaleFactor() {
		this.atomNumberScaleSet = false;
		updateAtomNumberScale();
	}

	final BufferedImage depictAtoms(IAtomContainer mol,
			Map<IAtom, Double> heatMap) {
		return mBloomDepictor.depict(mol, heatMap);
	}

	public boolean getUseLegend() {
		return useLegend;
	}

	/**
	 * Sets the property to include the legend or not. Default is true.
	 * <p>
	 * When turning off the legend, the size of the image will change by the
	 * height of the legend. In other words, only the molecule will be depicted
	 * using the full image height.
	 * 
	 * @param useLegend
	 *            whether to include the legend
	 */
	public void setUseLegend(boolean useLegend) {
		this.useLegend = useLegend;
		legendNeedsUpdate = true;
	}

	public boolean isUseVerboseLegend() {
		return useVerboseLegend;
	}

	/**
	 * Sets the property to use the verbose legend or not. Default is true.
	 * <p>
	 * The verbose legend shows the value linked to each key of the legend
	 * values.
	 * 
	 * @param useVerboseLegend
	 *            whether to use the verbose legend
	 */
	public void setUseVerboseLegend(boolean useVerboseLegend) {
		this.useVerboseLegend = useVerboseLegend;
		legendNeedsUpdate = true;
	}

	/**
	 * Draws the image on top of the background color, unless the background
	 * color is null.
	 * 
	 * @param image
	 *            the image to add the background to
	 * @return the image with background
	 */
	final BufferedImage addBackground(BufferedImage image) {
		// With a null background the result keeps its transparency, since legend parts are drawn
		// on ABGR images.
		if (backgroundColor == null) {
			return image;
		}
		BufferedImage imageWithBackground = new BufferedImage(
				image.getWidth(), image.getHeight(), image.getType());
		Graphics2D g = imageWithBackground.createGraphics();
		g.setColor(getBackgroundColor());
		g.fillRect(0, 0, imageWithBackground.getWidth(),
				imageWithBackground.getHeight());
		// The source is drawn over the fill, so transparent areas pick up the background colour.
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return imageWithBackground;
	}

	/**
	 * Method that creates a new verbose legend in which the p-value of each
	 * key is presented on its own row.
	 * 
	 * @param legendValues
	 *            the values to list
	 * @return the new stylized legend image
	 */

	final BufferedImage createVerboseLegend(Map<String, Double> legendValues) {
		// create legend colors and text by building a sub-image for each row
		// and adding into list
		BufferedImage templateImage = new BufferedImage(1, 1,
				BufferedImage.TYPE_4BYTE_ABGR);
		// Stays -1 for an empty map, so the final image width would be invalid; callers only pass
		// two entries.
		int maxWidth = -1;
		Graphics2D g = createLegendGraphics(templateImage);
		List<BufferedImage> rowImageList = new ArrayList<BufferedImage>();
		int textBaseline = legendMetrics.getAscent();
		int italicOffset = symbolMetrics.stringWidth("p");
		for (Map.Entry<String, Double> entry : legendValues.entrySet()) {
			// Each row is as wide as the italic "p" plus its "[key]=value" text, so rows differ in
			// width and the widest sets the image width.
			BufferedImage rowImg = new BufferedImage(symbolMetrics.stringWidth("p")
					+ legendMetrics.stringWidth("["
							+ entry.getKey() + "]" + "=" + entry.getValue()),
					legendTextHeight, BufferedImage.TYPE_4BYTE_ABGR);
			Graphics2D g2D = createLegendGraphics(rowImg);
			g2D.setFont(symbolFont);
			g2D.drawString("p", 0, textBaseline);
			g2D.setFont(legendFont);
			String legendText;
			legendText = "[" + entry.getKey() + "]" + "="
						+ entry.getValue(); 
			g2D.drawString(legendText, italicOffset, textBaseline);
			g2D.dispose();
			if (rowImg.getWidth() > maxWidth) {
				maxWidth = rowImg.getWidth();
			}
			rowImageList.add(rowImg);
		}
		g.dispose();
		// build legend-image
		BufferedImage verboseLegendImage = new BufferedImage(maxWidth,
				(legendTextHeight * rowImageList.size()
						+ legendPadding * (rowImageList.size() - 1)),
				BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g2D = createLegendGraphics(verboseLegendImage);
		for (int i = 0; i < rowImageList.size(); i++) {
			g2D.drawImage(rowImageList.get(i), 0, i
					* (legendTextHeight + legendPadding), null);
		}
		g2D.dispose();
		return verboseLegendImage;
	}

	private int smallerImageSide() {
		int smallerSide;
		if (mBloomDepictor.getImageHeight() < mBloomDepictor.getImageWidth()) {
			smallerSide = mBloomDepictor.getImageHeight();
		} else {
			smallerSide = mBloomDepictor.getImageWidth();
		}
		return smallerSide;
	}

	/**
	 * Method that updates the fonts, padding and font metrics of the legend
	 * when a setting has changed
	 */
	final void updateLegendMetrics() {
		// Does nothing while no setting has changed since the last run.
		if (legendNeedsUpdate) {
			if (!legendFontSet && !legendFontSizeSet) {
				int smallerSide = smallerImageSide();
				// Automatic font size is 1/30 of the smaller side, e.g. 400px gives 13 and 300px
				// gives 10.
				int fontSize = (int) (smallerSide / 30);
				this.legendFont = new Font(Font.SANS_SERIF, Font.PLAIN, fontSize);
				this.symbolFont = new Font(Font.SANS_SERIF, Font.ITALIC, fontSize);

				LOG.debug("Updating legend settings, new font-size=" + fontSize);
			}

			// TODO:Padding can be scaled based on image size
			if (smallerImageSide() >= 400) {
				legendPadding = 5;
			} else {
				legendPadding = 2;
			}
			Graphics2D graphicsAtTextDepiction;
			BufferedImage templateImage = new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR);
			// Uses a throwaway 1x1 image only to get a Graphics2D for measuring fonts; it is never
			// drawn or disposed.
			graphicsAtTextDepiction = templateImage.createGraphics();
			legendMetrics = graphicsAtTextDepiction.getFontMetrics(legendFont);
			symbolMetrics = graphicsAtTextDepiction.getFontMetrics(symbolFont);
			legendTextHeight = legendMetrics.getHeight();

			LOG.debug("legendFont=" + legendFont + ", legendFontTrueSize="
					+ legendTextHeight + ", legendPadding=" + legendPadding);
			legendNeedsUpdate = false;
		}
	}

	final Graphics2D createLegendGraphics(BufferedImage image) {
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
				RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g.setFont(legendFont);
		g.setColor(textColor);
		return g;
	}

	/**
	 * Utility method to find key of highest value in a map
	 * @param atomvalues
	 *            the map to search, may be null
	 * @return String key, or null if no value is above -1
	 */
	static String findMaxKey(Map<String, Double> atomvalues) {
		String maxkey = null;
		// Starting at -1, entries at or below -1 never win; on ties the first entry in iteration
		// order is kept.
		double highestVal = -1;
		if (atomvalues != null) {
			for (Map.Entry<String, Double> entry : atomvalues.entrySet()) {
				if (entry.getValue() > highestVal) {
					highestVal = entry.getValue();
					maxkey = entry.getKey();
				}
			}
		}
		return maxkey;
	}

}

package com.rennevik.modeling.io.chemwriter;

import com.rennevik.bloom.IColorGradient;
import com.rennevik.depict.MoleculeDepictor;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class which depicts molecular structures as images.
 *
 */
public class MolImageDepictor {

	/** The Constant logger. */
	private static final Logger logger = LoggerFactory.getLogger(MolImageDepictor.class);

	/** The image width. */
	private int imageWidth = 400;

	/** The image height. */
	private int imageHeight = 400;

	/** The molecule depictor. */
	private MoleculeDepictor moleculeDepictor;

	/** True if a legend should be painted below the image. Default: false */
	private boolean depictLegend = false;

	/** True if a sign-sign discretised image should be painted. Default:false */
	private boolean signSign = false;

	/** Print atom numbers from the molecule onto the depiction */
	private boolean depictAtomNumbers = false;

	/** Check whether the atom number scale factor has been set by the user */
	private boolean atomNumberScaleFixed = false;

	/**
	 * The 'meaning' of the two or more classes - labels. These are added to the
	 * class
	 */
	private List<String> classificationLabels = null;

	/** The legend image. Repainted whenever image sizes change */
	private BufferedImage legendImage;

	/** The Constant textColor. */
	private final static Color textColor = Color.BLACK;

	/**
	 * Fixed or default font size. True if set explicitly by the user with the
	 * setter.
	 */
	private boolean legendFontSizeSet = false;

	/**
	 * Height of the gradient bar. Default is 10.
	 * Automatically updated if image changes.
	 */
	private int legendGradientHeight = 10;

	/**
	 * Font size. Width of line is then 1.21*fontsize. Default is 13.
	 * Automatically updated if image changes.
	 */
	private int legendFontSize = 13;

	/** Height of each line in the legend. */
	private int legendLineHeight = (int) Math.ceil(legendFontSize * 1.21);

	/**
	 * The font for the legend.
	 */
	private Font legendFont = new Font(Font.SANS_SERIF, Font.PLAIN, legendFontSize);

	/** Height of painted legend, including gradient and ticks */
	private int legendHeight = -1;

	/**
	 * Instantiates a new mol image painter.
	 */
	private MolImageDepictor() {
	}

	/**
	 * Gets a gradient depictor.
	 *
	 * @param gradient the gradient
	 * @return the gradient depictor
	 * @throws IllegalArgumentException If no ColorGradient is given.
	 */
	public static MolImageDepictor getGradientDepictor(IColorGradient gradient) throws IllegalArgumentException {

		if (gradient == null) {
			throw new IllegalArgumentException("No gradient given");
		}
		MolImageDepictor mip = new MolImageDepictor();
		mip.moleculeDepictor = MoleculeDepictor.getBloomDepictor(gradient);
		return mip;
	}

	/**
	 * Return a new sign-sign atom depictor.
	 *
	 * @param gradient the gradient
	 * @return the depictor
	 * @throws IllegalArgumentException If no gradient is given.
	 */
	public static MolImageDepictor getSignSignDepictor(IColorGradient gradient) throws IllegalArgumentException {
		if (gradient == null) {
			throw new IllegalArgumentException("No gradient given");
		}
		MolImageDepictor mip = new MolImageDepictor();
		// Sign-sign only differs by this flag; depictMolecule collapses each value to -1 or +1
		// when it is set.
		mip.signSign = true;
		mip.moleculeDepictor = MoleculeDepictor.getBloomDepictor(gradient);
		return mip;
	}

	/**
	 * Gets the current legend font size. Default is 13
	 *
	 * @return the legend font size
	 */
	public int getLegendFontSize() {
		return legendFontSize;
	}

	/**
	 * Sets the legend font size. Has to be at least 10 pixels,
	 * 
	 * @param lfs the new legend font size in pixels
	 * 
	 * @throws IllegalArgumentException Fontsize must be >= 10px
	 */
	public void setLegendFontSize(int lfs) throws IllegalArgumentException {
		if (lfs < 10) {
			throw new IllegalArgumentException("Legend font size must be >= 10px");
		}
		// Marks the size as user-set even when unchanged, so updateLegend stops deriving it from
		// the image size.
		legendFontSizeSet = true;
		int oldSize = this.legendFontSize;
		this.legendFontSize = lfs;
		// The legend is rebuilt only when the size actually changes.
		if (oldSize != lfs) {
			updateLegend();
		}
	}

	/**
	 * * Checks if Depict atom numbers.
	 *
	 * @return true, if allowed
	 */
	public boolean getDepictAtomNumbers() {
		return depictAtomNumbers;
	}

	/**
	 * Sets the whether atoms should be numbered.
	 *
	 * @param depictAtomNumbers the new depict atom numbers
	 */
	public void setDepictAtomNumbers(boolean depictAtomNumbers) {
		this.depictAtomNumbers = depictAtomNumbers;
		this.moleculeDepictor.showAtomNumbers(depictAtomNumbers);
	}

	/**
	 * Sets the atom number color.
	 *
	 * @param color the color to set the atom numbers
	 */
	public void setAtomNumberColor(Color color) {
		this.moleculeDepictor.setAtomNumberColor(color);
	}

	/**
	 * Gets the image width.
	 *
	 * @return the image width
	 */
	public int getImageWidth() {
		return imageWidth;
	}

	/**
	 * Sets the image width.
	 *
	 * @param imageWidth the new image width
	 */
	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
		this.moleculeDepictor.setImageWidth(imageWidth);
		// Dropping the cached legend makes the next depiction rebuild it at the new width.
		this.legendImage = null;
		if (!atomNumberScaleFixed) {
			updateAtomNumberScale();
		}
	}

	/**
	 * Gets the image height.
	 *
	 * @return the image height
	 */
	public int getImageHeight() {
		return imageHeight;
	}

	/**
	 * Sets the image height.
	 *
	 * @param imageHeight the new image height
	 */
	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
		this.moleculeDepictor.setImageHeight(imageHeight);
		this.legendImage = null;
		if (!atomNumberScaleFixed) {
			updateAtomNumberScale();
		}
	}

	/**
	 * Update atom number scale.
	 */
	private void updateAtomNumberScale() {
		// The larger side drives the scale, which is 1.0 up to 400px and linear above, e.g. 800px
		// gives 1 + 0.075*2 = 1.15.
		int size = imageHeight > imageWidth ? imageHeight : imageWidth;
		double scale;
		if (size > 400) {
			scale = 1.0 + 0.075 * (size * 1.0) / 400;
			logger.debug("Atom number scale factor: " + scale);
			this.moleculeDepictor.setAtomNumberScale(scale);
		} else {
			this.moleculeDepictor.setAtomNumberScale(1.0);
		}

	}

	/**
	 * Sets a user-defined atom scale factor for the font
	 *
	 * @param factor the new atom number scale factor in pixels
	 */
	public void setAtomNumberScaleFactor(double factor) {
		this.moleculeDepictor.setAtomNumberScale(factor);
		// Once fixed, later image size changes leave the scale alone until
		// useDefaultAtomNumberScaleFactor is called.
		atomNumberScaleFixed = true;

	}

	/**
	 * Use default atom number scale factor
	 */
	public void useDefaultAtomNumberScaleFactor() {
		atomNumberScaleFixed = false;
		updateAtomNumberScale();
	}

	/**
	 * Checks if a legend should be depicted
	 *
	 * @return true, if is depict legend
	 */
	public boolean getDepictLegend() {
		return depictLegend;
	}

	/**
	 * Sets the depict legend.
	 *
	 * @param depictLegend the new depict legend
	 */
	public void setDepictLegend(boolean depictLegend) {
		this.depictLegend = depictLegend;

	}

	/**
	 * Gets the classification labels.
	 *
	 * @return the classification labels
	 */
	public List<String> getClassificationLabels() {
		return classificationLabels;
	}

	/**
	 * Sets the classification labels.
	 *
	 * @param classificationLabels the new classification labels
	 */
	public void setClassificationLabels(List<String> classificationLabels) {
		this.classificationLabels = classificationLabels;
		if (depictLegend)
			updateLegend();
	}

	/**
	 * Depict molecule as a BufferedImage
	 *
	 * @param molecule         the molecule whose atoms will be colored.
	 * @param valuesCollection the atom values.
	 * @return the buffered image
	 */
	public BufferedImage depictMolecule(IAtomContainer molecule, Map<? extends Object, ? extends Number> valuesCollection) {

		// Keys are atom indices (Integer, which must be within the atom count) or IAtom; any other
		// key type throws.
		Map<IAtom, Double> valueMap = new HashMap<IAtom, Double>();

		for (Map.Entry<? extends Object, ? extends Number> entry : valuesCollection.entrySet()) {

			if (entry.getKey() instanceof Integer) {
				// Sign-sign classes by sign, so values of 0 or below map to -1 and positive values
				// map to +1.
				if (this.signSign) {
					if (entry.getValue().doubleValue() <= 0)
						valueMap.put(molecule.getAtom((int) entry.getKey()), -1.0);
					else
						valueMap.put(molecule.getAtom((int) entry.getKey()), 1.0);
				} else {
					valueMap.put(molecule.getAtom((int) entry.getKey()), entry.getValue().doubleValue());
				}

			} else if (entry.getKey() instanceof IAtom) {
				if (this.signSign) {
					if (entry.getValue().doubleValue() <= 0)
						valueMap.put((IAtom) entry.getKey(), -1.0);
					else
						valueMap.put((IAtom) entry.getKey(), 1.0);
				} else {
					valueMap.put((IAtom) entry.getKey(), entry.getValue().doubleValue());
				}
			} else {
				throw new IllegalArgumentException("Gradient map must be from IAtom->Number or Integer->Number");
			}
		}

		BufferedImage molImage = moleculeDepictor.depict(molecule, valueMap);

		// The legend is built lazily on the first depiction after a size change cleared it.
		if (depictLegend && (this.legendImage == null)) {
			updateLegend();
		}

		// The canvas is the molecule height plus any cached legend height; the white fill gives an
		// opaque background under both images.
		BufferedImage image = new BufferedImage(molImage.getWidth(), molImage.getHeight() + (legendImage != null ? legendImage.getHeight() : 0), molImage.getType());
		Graphics2D graphic = image.createGraphics();

		graphic.setColor(Color.WHITE);
		graphic.fillRect(0, 0, image.getWidth(), image.getHeight());
		graphic.drawImage(molImage, 0, 0, null);
		if (depictLegend) {
			graphic.drawImage(legendImage, 0, molImage.getHeight(), null);
		}
		graphic.dispose();

		return image;
	}

	/**
	 * Depict molecule as a base64 string.
	 *
	 * @param molecule         the molecule whose atoms will be colored.
	 * @param valuesCollection the atom values.
	 * @return the base64 PNG molecule image
	 * @throws IllegalArgumentException the illegal argument exception
	 * @throws IOException              Signals that an I/O exception has occurred.
	 */
	public String depictMolecule2Base64String(IAtomContainer molecule, Map<? extends Object, ? extends Number> valuesCollection)
			throws IllegalArgumentException, IOException {
		BufferedImage image = depictMolecule(molecule, valuesCollection);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ImageIO.write(image, "png", baos);

		// Encode image stream to a base64 string.
		return Base64.encodeBase64String(baos.toByteArray());
	}

	/**
	 * Paints the molecule to a file named png.
	 *
	 * @param molecule         the molecule whose atoms will be colored.
	 * @param valuesCollection the values
	 * @param file             the file to save to.
	 * @throws IllegalArgumentException the illegal argument exception
	 * @throws IOException              Signals that an I/O exception has occurred.
	 */
	public void depictMolecule2File(IAtomContainer molecule, Map<? extends Object, ? extends Number> valuesCollection, File file)
			throws IllegalArgumentException, IOException {
		BufferedImage image = depictMolecule(molecule, valuesCollection);

		try {
			ImageIO.write(image, "png", file);
			logger.debug("Wrote predicted imagefile " + file);
		} catch (IOException e) {
			logger.debug("Could not generate output image " + file, e);
			// Rethrown after logging so callers still see the failure.
			throw (e);
		}
	}

	/**
	 * Update legend.
	 */
	private void updateLegend() {

		// Only update the font size if the user has not set it
		if (!legendFontSizeSet) {
			// Derived size, e.g. 400px gives 12, 800px gives 800/(32*1.2) = 20, 200px gives
			// 200/(32*1.1) = 5. Automatic sizes are not held to the 10px minimum the setter
			// enforces.
			int size = imageHeight > imageWidth ? imageHeight : imageWidth;
			this.legendFontSize = (int) ((size * 1.0) / (32 * (1.0 + 0.0005 * Math.abs(400 - size))));
		}

		// E.g. font 12 gives a line height of ceil(14.52) = 15 and a gradient bar of 7.
		this.legendLineHeight = (int) Math.ceil(legendFontSize * 1.21);

		this.legendFont = new Font(Font.SANS_SERIF, Font.PLAIN, legendFontSize);

		this.legendGradientHeight = legendLineHeight / 2;

		logger.debug("Fontsize: " + legendFontSize + ", legendFont: " + this.legendFont + ", legendGradientHeight: " + legendGradientHeight);

		// The per-label legend is used only in sign-sign mode with at least one label; otherwise a
		// -, 0, + gradient bar is drawn.
		if (this.signSign && (this.classificationLabels != null) && !this.classificationLabels.isEmpty()) {
			drawClassificationLegend();
		} else {
			// +- legend height is legendLineHeight + 15 padding + legendGradientHeight

			this.legendHeight = 15 + legendLineHeight + legendGradientHeight;
			// E.g. 15 + 15 + 7 = 37px for a 12px font.
			this.legendImage = new BufferedImage(imageWidth, this.legendHeight, BufferedImage.TYPE_4BYTE_ABGR);
			Graphics2D g = legendImage.createGraphics();

			// Paint white background first.
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, legendImage.getWidth(), legendImage.getHeight());

			g.setColor(textColor);
			g.setFont(legendFont);

			FontMetrics fm = g.getFontMetrics();

			// Minus sign
			g.drawString("-", 5, 0 + fm.getHeight());

			// Center string
			String cen = "0";
			int cenw = fm.stringWidth(cen);
			g.drawString(cen, imageWidth / 2 - cenw / 2, 0 + fm.getHeight());

			// Right side plus sign
			String plus = "+";
			int w = fm.stringWidth(plus);

			g.drawString(plus, imageWidth - w - 5, 0 + fm.getHeight());

			// The strip is one pixel high and imageWidth-10 wide, stretched to the bar height and
			// inset 5px from the sides and bottom. imageWidth must exceed 10, since BufferedImage
			// rejects a zero or negative width.
			BufferedImage gradientVectorLegend = createGradientStrip(imageWidth - 10, this.moleculeDepictor.getColorGradient());
			g.drawImage(gradientVectorLegend, 5, legendImage.getHeight() - 5 - legendGradientHeight, gradientVectorLegend.getWidth(), legendGradientHeight, null);

			g.dispose();
		}

	}
	


	/**
	 * Draws a legend with one colored box and text line per classification label.
	 */
	private void drawClassificationLegend() {
		// A 5px gap sits before each row and after the last, plus one line per label, e.g. 2
		// labels at 15px give 5*3 + 30 = 45.
		this.legendHeight = (5 * (1 + this.classificationLabels.size())) + (this.legendLineHeight * this.classificationLabels.size());
		this.legendImage = new BufferedImage(imageWidth, this.legendHeight, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g = legendImage.createGraphics();

		// Paint white background first.
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, legendImage.getWidth(), legendImage.getHeight());

		g.setColor(textColor);
		g.setFont(legendFont);

		FontMetrics fm = g.getFontMetrics();
		for (int i = 0; i < this.classificationLabels.size(); i++) {

			// A single label takes the colour at -1; otherwise labels are spread evenly over [-1,
			// 1], e.g. 3 labels take -1, 0 and 1.
			if (this.classificationLabels.size() == 1) {
				g.setColor(this.moleculeDepictor.getColorGradient().getColor(-1.0));
			} else
				g.setColor(this.moleculeDepictor.getColorGradient().getColor(-1.0 + ((2.0 * i) / (this.classificationLabels.size() - 1))));

			// Boxes are squares one font-height wide, stepped down by font height plus 5px per
			// row.
			g.fillRect(5, 5 + (i * (fm.getHeight() + 5)), fm.getHeight(), fm.getHeight());
			g.setColor(textColor);
			g.drawRect(5, 5 + (i * (fm.getHeight() + 5)), fm.getHeight(), fm.getHeight());
			g.drawString(this.classificationLabels.get(i), 5 + 5 + fm.getHeight(), (5 + fm.getHeight()) * (i + 1));
		}

		g.dispose();

	}

	/**
	 * Creates the gradient strip.
	 *
	 * @param size the size of the strip
	 * @param grad the gradient to color the strip with, magenta if null
	 * @return the colour bar image
	 */
	private static BufferedImage createGradientStrip(int size, IColorGradient grad) {
		BufferedImage bi = new BufferedImage(size, 1, BufferedImage.TYPE_INT_ARGB);
		for (int i = 0; i < size; i++) {
			// Maps pixel i onto [-1, 1), e.g. size 390 gives -1 at i=0, 0 at i=195 and just under
			// 1 at the last pixel.
			double frac = -1.0 + ((2.0 * (i + 0.0)) / size);
			Color col = Color.MAGENTA;
			if (grad != null)
				col = grad.getColor(frac);

			bi.setRGB(i, 0, col.getRGB());
		}
		return bi;
	}
}

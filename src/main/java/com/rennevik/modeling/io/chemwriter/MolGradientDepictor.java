/*
 * Renders a molecule whose atoms are coloured by a continuous value, then stacks a legend
 * underneath it. The legend has a gradient bar marked minus, zero and plus. When exactly two
 * legend values are given, it also has per-key p rows and a caption naming the key with the
 * highest value. Atom values arrive keyed by atom index or by atom object and are passed to the
 * inherited depictor. The gradient legend is cached between calls, and the background is painted
 * last over the whole composite.
 */
package com.rennevik.modeling.io.chemwriter;

import com.rennevik.bloom.IColorGradient;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;

public class MolGradientDepictor extends MolImageDepictor {

	/**
	 * Cached gradient legend (sign labels plus colour bar), rebuilt only when it is absent or its
	 * width differs from the depicted molecule's width.
	 */
	private BufferedImage legendImage;
	/**
	 * Overwritten with half the legend text height on every rebuild, before it is first read.
	 */
	private int legendBarHeight = 10;

	public MolGradientDepictor() {
		super();
	}

	public MolGradientDepictor(IColorGradient gradient) {
		super(gradient);
	}

	@Override
	public BufferedImage depictMolecule(IAtomContainer mol, Map<? extends Object, ? extends Number> heatmaps, Map<String, Double> legendValues) {
		// builds a single atom-to-value map, keys given either as atom index or as atom
		Map<IAtom, Double> atomvalues = new HashMap<IAtom, Double>();
		if (heatmaps != null) {
			for (Map.Entry<? extends Object, ? extends Number> entry : heatmaps.entrySet()) {
				// Integer keys are atom indices into mol, IAtom keys are used directly, and any
				// other key type (Long included) aborts the depiction.
				if (entry.getKey() instanceof Integer) {
					atomvalues.put(mol.getAtom((Integer) entry.getKey()), entry.getValue().doubleValue());
				} else if (entry.getKey() instanceof IAtom) {
					atomvalues.put((IAtom) entry.getKey(), entry.getValue().doubleValue());
				} else {
					throw new IllegalArgumentException("Gradient map have key of class IAtom or Integer");
				}
			}
		}
		BufferedImage image = depictAtoms(mol, atomvalues);
		// Must run before any legend drawing, because it sets legendFont, legendMetrics,
		// legendTextHeight and legendPadding, which size everything below.
		updateLegendMetrics();
		if (getUseLegend()) {
			if (legendImage == null || legendImage.getWidth() != image.getWidth()) {
				// hard-coding a decent bar-height
				legendBarHeight = legendTextHeight / 2;
				BufferedImage completeLegendImage = new BufferedImage(getImageWidth(), legendTextHeight + legendBarHeight, BufferedImage.TYPE_4BYTE_ABGR);
				Graphics2D g = createLegendGraphics(completeLegendImage);
				if (getBackgroundColor() != null) {
					g.setColor(getBackgroundColor());
					g.fillRect(0, 0, completeLegendImage.getWidth(), completeLegendImage.getHeight());
				}
				g.setColor(textColor);
				int textBaseline = legendMetrics.getAscent();
				String minusSign = "\u2212";
				g.setFont(legendFont.deriveFont((float) (legendFont.getSize() * 1.2)));
				// Captured while the enlarged font is active, so the plus sign below is measured
				// in the same 1.2x font it is drawn with.
				FontMetrics symFontMetrics = g.getFontMetrics();
				g.drawString(minusSign, legendPadding << 1, textBaseline);
				String zero = "0";
				g.setFont(legendFont);
				g.drawString(zero, completeLegendImage.getWidth() / 2 - (legendMetrics.stringWidth(zero) / 2), textBaseline);
				String plusSign = "+";
				g.setFont(legendFont.deriveFont((float) (legendFont.getSize() * 1.2)));
				// Right-aligned so the plus sign ends 2*legendPadding from the right edge,
				// mirroring the minus sign's left inset.
				g.drawString(plusSign, completeLegendImage.getWidth() - symFontMetrics.stringWidth(plusSign) - (legendPadding << 1), textBaseline);
				// create color-bar
				BufferedImage bar = createGradientBar(completeLegendImage.getWidth() - (legendPadding << 1));
				// The one-pixel-high bar is stretched vertically to legendBarHeight and starts at
				// legendPadding; its reduced width leaves the same gap on the right.
				g.drawImage(bar, legendPadding, completeLegendImage.getHeight() - legendBarHeight, bar.getWidth(), legendBarHeight, null);
				g.dispose();
				legendImage = completeLegendImage;
			}

			BufferedImage completeLegendImage;

			// The verbose block is used only when there are exactly two legend values; otherwise
			// only the cached gradient legend is shown.
			if (isUseVerboseLegend() && legendValues != null && legendValues.size() == 2) {
				// additionally add verbose legend
				BufferedImage verboseLegendImage = createVerboseLegend(legendValues);
				// findMaxKey returns null when no value exceeds -1, and string concatenation then
				// prints the caption as [null].
				String maxKey = findMaxKey(legendValues);
				BufferedImage labelImg = new BufferedImage(
						legendMetrics.stringWidth("Contribution to " + "p" + "[" + maxKey + "]"),
						legendTextHeight, BufferedImage.TYPE_4BYTE_ABGR);
				Graphics2D g2D = createLegendGraphics(labelImg);
				int textBaseline = legendMetrics.getAscent();
				g2D.drawString("Contribution to ", 0, textBaseline);
				g2D.setFont(symbolFont);
				g2D.drawString("p", legendMetrics.stringWidth("Contribution to "), textBaseline);
				g2D.setFont(legendFont);
				g2D.drawString("[" + maxKey + "]", legendMetrics.stringWidth("Contribution to ") + symbolMetrics.stringWidth("p"), textBaseline);
				g2D.dispose();
				// Height stacks the verbose rows, a padding, the gradient legend and the centred
				// caption, plus one trailing padding.
				completeLegendImage = new BufferedImage(image.getWidth(), verboseLegendImage.getHeight() + legendPadding + legendImage.getHeight()+ labelImg.getHeight()+ legendPadding, image.getType());
				Graphics2D g3D = completeLegendImage.createGraphics();
				g3D.drawImage(verboseLegendImage, legendPadding, 0, null);
				g3D.drawImage(legendImage, 0, verboseLegendImage.getHeight() + legendPadding, null);
				g3D.drawImage(labelImg, image.getWidth()/2-labelImg.getWidth()/2, verboseLegendImage.getHeight() + legendPadding + legendImage.getHeight(), null);
				g3D.dispose();
			} else {
				// Leaves transparent padding below the gradient legend.
				completeLegendImage = new BufferedImage(image.getWidth(), legendImage.getHeight()
						+ legendPadding, BufferedImage.TYPE_4BYTE_ABGR);
				Graphics2D g = completeLegendImage.createGraphics();
				g.drawImage(legendImage, 0, 0, null);
				g.dispose();
			}
			// composite depiction
			BufferedImage out = new BufferedImage(image.getWidth(),
					image.getHeight() + completeLegendImage.getHeight(),
					image.getType());
			Graphics2D g = out.createGraphics();
			g.drawImage(image, 0, 0, null);
			g.drawImage(completeLegendImage, 0, image.getHeight(), null);
			g.dispose();
			image = out;
		}
		// Painted after compositing so the molecule and legend areas share one fill.
		image = addBackground(image);
		return image;
	}

	private BufferedImage createGradientBar(int barWidth) {
		BufferedImage barImage = new BufferedImage(barWidth, 1, BufferedImage.TYPE_INT_ARGB);
		final int sub = 0;
		for (int k = sub; k < barWidth; k++) {
			// Column k maps linearly onto [-1, 1): for barWidth 390, k=0 gives -1, k=195 gives 0
			// and k=389 about 0.995.
			double v = -1 + 2 * ((double) k / (double) barWidth);
			// TODO remove this magenta color
			Color color = Color.MAGENTA;
			// With no gradient set, every column stays magenta.
			if(getGradient() != null){
				color = getGradient().getColor(v);
			}
			
			barImage.setRGB(k, 0, color.getRGB());
		}
		return barImage;
	}
}

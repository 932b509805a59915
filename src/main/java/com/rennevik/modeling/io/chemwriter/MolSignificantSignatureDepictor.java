/*
 * Renders a molecule with each atom in one of two gradient colours, split by whether the atom's
 * value truncates to zero, and adds a legend beneath it. The legend is a colour swatch with a
 * caption naming the legend key that has the highest value. When exactly two legend values are
 * given, per-key p rows are placed above the caption. updateLegendMetrics must run before the
 * legend images are built, since its fonts, metrics and padding size them. The background is
 * painted last over the whole composite.
 */
package com.rennevik.modeling.io.chemwriter;

import com.rennevik.bloom.IColorGradient;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;

public class MolSignificantSignatureDepictor extends MolImageDepictor {

	public MolSignificantSignatureDepictor() {
		super();
	}

	public MolSignificantSignatureDepictor(IColorGradient gradient) {
		super(gradient);
	}

	@Override
	public BufferedImage depictMolecule(IAtomContainer mol,
			Map<? extends Object, ? extends Number> gradients,
			Map<String, Double> legendValues) {
		Map<IAtom, Double> heatmaps = new HashMap<IAtom, Double>();
		if (gradients != null) {
			for (Map.Entry<? extends Object, ? extends Number> entry : gradients.entrySet()) {
				IAtom atom;
				// Integer keys are atom indices, IAtom keys are used directly, and any other key
				// type aborts the whole depiction.
				if (entry.getKey() instanceof Integer) {
					atom = mol.getAtom((Integer) entry.getKey());
				} else if (entry.getKey() instanceof IAtom) {
					atom = (IAtom) entry.getKey();
				} else {
					throw new IllegalArgumentException(
							"Gradient map have key of class IAtom or Integer");
				}
				// Truncation toward zero decides the colour: 0.7 and -0.5 give 0 and map to -1,
				// while 2.3 gives 2 and -1.2 gives -1, both mapping to 1.
				int heatInt = entry.getValue().intValue();
				double heat = (heatInt == 0 ? -1 : 1);
				heatmaps.put(atom, heat);
			}
		}
		// depict the molecule with the heat map
		BufferedImage out = depictAtoms(mol, heatmaps);
		// add legend
		updateLegendMetrics();
		// Every legend size below depends on legendTextHeight, legendPadding and the metrics
		// refreshed just above.
		if (getUseLegend()) {
			BufferedImage legendImg;
			if(isUseVerboseLegend() && legendValues != null && legendValues.size()==2){
				BufferedImage verboseLegendImage = createVerboseLegend(legendValues);
				// The caption names the key with the largest legend value, and the swatch colour
				// is taken from heatmaps.
				BufferedImage signatureImage = createSignatureImage(findMaxKey(legendValues), heatmaps);
				// Height stacks the verbose rows, a padding, the caption and one trailing padding.
				legendImg = new BufferedImage(out.getWidth(),
						verboseLegendImage.getHeight() + legendPadding + signatureImage.getHeight() + legendPadding,
						out.getType());
				Graphics2D g = legendImg.createGraphics();
				g.drawImage(verboseLegendImage, legendPadding, 0, null);
				// centerLegend centres the caption horizontally; otherwise it is inset by
				// legendPadding.
				if (centerLegend) {
					g.drawImage(signatureImage, legendImg.getWidth()/2 - signatureImage.getWidth()/2, verboseLegendImage.getHeight() + legendPadding, null);
				} else {
					g.drawImage(signatureImage, legendPadding, verboseLegendImage.getHeight() + legendPadding, null);
				}
				g.dispose();			
			} else {

				// legendValues may be null here; findMaxKey then returns null and the generic
				// caption is drawn.
				BufferedImage signatureImage = createSignatureImage(findMaxKey(legendValues), heatmaps);
				legendImg = new BufferedImage(out.getWidth(), signatureImage.getHeight()
						+ legendPadding, BufferedImage.TYPE_4BYTE_ABGR);
				Graphics2D g = legendImg.createGraphics();
				if (centerLegend) {
					g.drawImage(signatureImage, legendImg.getWidth()/2 - signatureImage.getWidth()/2, 0, null);
				} else {
					g.drawImage(signatureImage, legendPadding, 0, null);
				}
			}

			// combine image
			BufferedImage signatureTemplate = new BufferedImage(out.getWidth(),
					out.getHeight() + legendImg.getHeight(),
					out.getType());
			Graphics2D signatureSpaceGraphics = signatureTemplate
					.createGraphics();
			signatureSpaceGraphics.drawImage(out, 0, 0, null);
			signatureSpaceGraphics.drawImage(legendImg, 0, out.getHeight(),
					null);
			signatureSpaceGraphics.dispose();
			out = signatureTemplate;
		}
		// Painted after compositing so the legend strip gets the same fill as the molecule area.
		out = addBackground(out);

		return out;
	}

	private BufferedImage createSignatureImage(String legendRef,
			Map<?, Double> legendValues) {
		// With no atom values, a transparent one-pixel-high strip of image width is returned
		// instead of a caption.
		if (legendValues == null || legendValues.isEmpty()) {
			return new BufferedImage(getImageWidth(), 1,
					BufferedImage.TYPE_4BYTE_ABGR);
		}
		BufferedImage colorImg = new BufferedImage(legendTextHeight,
				legendTextHeight, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D gColorImg = colorImg.createGraphics();
		// Uses the first value in the map's iteration order; since every value is -1 or 1, the
		// swatch shows one of the two colours, chosen by that order alone.
		gColorImg.setColor(getGradient().getColor(legendValues.values().iterator().next()));
		gColorImg.fillRect(0, 0, legendTextHeight, legendTextHeight);
		gColorImg.setColor(textColor);
		gColorImg.drawRect(0, 0, legendTextHeight, legendTextHeight);
		gColorImg.dispose();

		BufferedImage labelImg;
		Graphics2D g2D;
		int textBaseline = legendMetrics.getAscent();
		// Both branches reserve legendTextHeight plus legendPadding on the left, so the square
		// swatch drawn at x=0 sits beside the text.
		if (legendRef != null && !legendRef.isEmpty()) {
			labelImg = new BufferedImage(
					legendTextHeight
							+ legendPadding
							+ legendMetrics
									.stringWidth("Largest impact on " + "p"
											+ "[" + legendRef + "]"),
					legendTextHeight, BufferedImage.TYPE_4BYTE_ABGR);
			g2D = createLegendGraphics(labelImg);
			// create text img for gradient color
			g2D.drawString("Largest impact on ", legendPadding
					+ legendTextHeight, textBaseline);
			g2D.setFont(symbolFont);
			// The italic p starts after the measured plain prefix, and the bracketed key starts
			// after the italic p's own width.
			g2D.drawString("p", legendPadding + legendTextHeight
					+ legendMetrics.stringWidth("Largest impact on "),
					textBaseline);
			g2D.setFont(legendFont);
			g2D.drawString("[" + legendRef + "]", legendPadding
					+ legendTextHeight
					+ legendMetrics.stringWidth("Largest impact on ")
					+ symbolMetrics.stringWidth("p"), textBaseline);
		} else {
			labelImg = new BufferedImage(legendPadding + legendTextHeight
					+ legendMetrics.stringWidth("Largest impact on the prediction"),
					legendTextHeight, BufferedImage.TYPE_4BYTE_ABGR);
			g2D = createLegendGraphics(labelImg);
			g2D.drawString("Largest impact on the prediction", legendPadding
					+ legendTextHeight, textBaseline);
		}
		// The swatch is drawn last, at the left edge, into the space reserved before the text.
		g2D.drawImage(colorImg, 0, 0, null);
		g2D.dispose();
		return labelImg;
	}
}

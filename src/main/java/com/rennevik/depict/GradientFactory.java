package com.rennevik.depict;

import com.rennevik.bloom.GradientPoint;
import com.rennevik.bloom.IColorGradient;
import com.rennevik.bloom.MultipointGradient;
import com.rennevik.modeling.io.chemwriter.ColorUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * The colour gradients that atom values in [-1, 1] are drawn with. A scheme named "a:b:c" has its
 * colours spread evenly from -1 (first) to +1 (last).
 */
public class GradientFactory {

	/**
	 * Blue for negative values, white for 0 and red for positive values.
	 */
	public static IColorGradient getDefaultBloomGradient() {
		return evenlySpaced(Color.BLUE, Color.WHITE, Color.RED);
	}

	/**
	 * The hue circle from red at -1, through yellow, green, cyan, blue and magenta, back to red at +1.
	 */
	public static IColorGradient getRainbowGradient() {
		// This gradient is computed directly rather than from stops. NaN and out-of-range points
		// clamp to the ends.
		return point -> {
			double p = Double.isNaN(point) ? -1 : Math.max(-1, Math.min(1, point));
			// HSB hues 0 and 1 are both red, so -1 and +1 give the same colour. Example: the point
			// 0 gives hue 0.5, which is cyan.
			return Color.getHSBColor((float) ((p + 1) / 2), 1f, 1f);
		};
	}

	public static IColorGradient getBlueRedGradient() {
		return evenlySpaced(Color.BLUE, Color.RED);
	}

	public static IColorGradient getRedBlueGradient() {
		return evenlySpaced(Color.RED, Color.BLUE);
	}

	public static IColorGradient getRedBlueRedGradient() {
		return evenlySpaced(Color.RED, Color.BLUE, Color.RED);
	}

	public static IColorGradient getCyanMagenta() {
		return evenlySpaced(Color.CYAN, Color.MAGENTA);
	}

	/**
	 * Reads a custom scheme: two or more colours separated by ':', spread evenly from -1 (first) to
	 * +1 (last). Each colour is a hex value "#rrggbb" or a colour name (blue, black, yellow, cyan,
	 * red, green, white, pink, magenta, orange, dark_gray, light_gray), e.g. "blue:white:#ff0000".
	 *
	 * @throws IllegalArgumentException if the text holds fewer than two colours or a colour that
	 *             cannot be read
	 */
	public static IColorGradient getCustomGradient(String scheme) {
		if (scheme == null) {
			throw new IllegalArgumentException("No custom color scheme given");
		}
		// split drops trailing empty strings, so "blue:" yields one part and is rejected as too
		// few. "blue::red" and ":red" yield an empty part and fail the emptiness check below.
		String[] parts = scheme.trim().split(":");
		if (parts.length < 2) {
			throw new IllegalArgumentException("A custom color scheme needs at least two colors separated by ':', got '" + scheme + "'");
		}
		Color[] colors = new Color[parts.length];
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i].trim();
			if (part.isEmpty()) {
				throw new IllegalArgumentException("Empty color in custom color scheme '" + scheme + "'");
			}
			colors[i] = ColorUtils.str2Color(part);
		}
		return evenlySpaced(colors);
	}

	/**
	 * Every caller passes two or more colours, so the divisor colours.length - 1 is at least 1.
	 * Example: three colours land at -1, 0 and 1, and four at -1, -1/3, 1/3 and 1.
	 */
	private static IColorGradient evenlySpaced(Color... colors) {
		List<GradientPoint> points = new ArrayList<>();
		for (int i = 0; i < colors.length; i++) {
			// 2f * i is computed in float first, so the division is not integer-truncated.
			points.add(GradientPoint.of(colors[i], -1f + 2f * i / (colors.length - 1)));
		}
		return new MultipointGradient(points);
	}
}

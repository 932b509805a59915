/*
 * Turns color text into java.awt.Color values: hex2Rgb parses "#rrggbb" strings, and str2Color
 * tries that first, then a fixed set of AWT color names matched case-insensitively, and throws for
 * anything else.
 */
package com.rennevik.modeling.io.chemwriter;

import java.awt.Color;

public class ColorUtils {
	public static Color hex2Rgb(String colorStr) {
		// #ffffff

		if (colorStr == null || colorStr.isEmpty()) {
			return Color.WHITE;
		}

		if (colorStr.length() != 7 || colorStr.charAt(0) != '#') {
			// A null result tells str2Color the text is not hex, so it goes on to check color
			// names.
			return null;
		}
		// Each pair of digits is read in base 16, so "#ff8000" gives red 255, green 128 and blue
		// 0; a non-hex digit makes Integer.valueOf throw NumberFormatException.
		return new Color(Integer.valueOf(colorStr.substring(1, 3), 16), Integer.valueOf(colorStr.substring(3, 5), 16),
				Integer.valueOf(colorStr.substring(5, 7), 16));
	}

	public static Color str2Color(String value) {
		// Short hand colors (3 chars, no leading #) are not supported
		if (value.isEmpty()) {
			return Color.WHITE;
		}

		Color colorFromHex = hex2Rgb(value);

		if (colorFromHex != null) {
			return colorFromHex;
		}

		if (value.equalsIgnoreCase("BLUE")) {
			return Color.BLUE;
		}

		if (value.equalsIgnoreCase("BLACK")) {
			return Color.BLACK;
		}

		if (value.equalsIgnoreCase("YELLOW")) {
			return Color.YELLOW;
		}

		if (value.equalsIgnoreCase("CYAN")) {
			return Color.CYAN;
		}

		if (value.equalsIgnoreCase("RED")) {
			return Color.RED;
		}

		if (value.equalsIgnoreCase("GREEN")) {
			return Color.GREEN;
		}

		if (value.equalsIgnoreCase("WHITE")) {
			return Color.WHITE;
		}

		if (value.equalsIgnoreCase("PINK")) {
			return Color.PINK;
		}

		if (value.equalsIgnoreCase("MAGENTA")) {
			return Color.MAGENTA;
		}

		if (value.equalsIgnoreCase("ORANGE")) {
			return Color.ORANGE;
		}

		// Both the underscore and the joined spelling are accepted.
		if (value.equalsIgnoreCase("DARK_GRAY") || value.equalsIgnoreCase("DARKGRAY")) {
			return Color.DARK_GRAY;
		}

		if (value.equalsIgnoreCase("LIGHT_GRAY") || value.equalsIgnoreCase("LIGHTGRAY")) {
			return Color.LIGHT_GRAY;
		}

		throw new IllegalArgumentException("Was given argument '" + value + "' which cannot be converted to a Color");
	}
}

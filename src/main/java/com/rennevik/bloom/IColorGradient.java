package com.rennevik.bloom;

import java.awt.Color;

/**
 * Maps a value in [-1, 1] to a colour. Values outside the range are clamped to the nearest end.
 */
public interface IColorGradient {

	/**
	 * NaN gets the colour of the low end in MultipointGradient and in the rainbow gradient.
	 */
	Color getColor(double point);

}

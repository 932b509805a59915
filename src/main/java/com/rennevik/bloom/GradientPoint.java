package com.rennevik.bloom;

import java.awt.Color;

/**
 * One colour stop of a {@link MultipointGradient}: a colour at a position on the gradient.
 */
public final class GradientPoint {

	private final Color color;
	private final float position;

	private GradientPoint(Color color, float position) {
		this.color = color;
		this.position = position;
	}

	/**
	 * Positions are not checked, so stops may share a position or sit outside [-1, 1].
	 * MultipointGradient sorts the stops by position.
	 */
	public static GradientPoint of(Color color, float position) {
		return new GradientPoint(color, position);
	}

	public Color getColor() {
		return color;
	}

	public float getPosition() {
		return position;
	}
}

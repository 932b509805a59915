package com.rennevik.bloom;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Gradient through a list of colour stops, interpolated linearly (per RGB channel) between the two
 * stops around a point. Points before the first stop or after the last take that stop's colour.
 */
public class MultipointGradient implements IColorGradient {

	private final List<GradientPoint> points;

	public MultipointGradient(List<GradientPoint> points) {
		if (points == null || points.isEmpty()) {
			throw new IllegalArgumentException("A gradient needs at least one color point");
		}
		// The list is copied before sorting, so stops may arrive in any order and later changes to
		// the caller's list do not reach the gradient. List.sort is stable, so stops at equal
		// positions keep their given order.
		this.points = new ArrayList<>(points);
		this.points.sort(Comparator.comparingDouble(GradientPoint::getPosition));
	}

	@Override
	public Color getColor(double point) {
		GradientPoint first = points.get(0);
		// NaN fails every comparison, so it is tested explicitly. Without this test it would pass
		// through the loop and take the last stop's colour.
		if (Double.isNaN(point) || point <= first.getPosition()) {
			return first.getColor();
		}
		for (int i = 1; i < points.size(); i++) {
			GradientPoint upper = points.get(i);
			if (point <= upper.getPosition()) {
				GradientPoint lower = points.get(i - 1);
				double span = upper.getPosition() - lower.getPosition();
				// Two stops at one position give span 0, and f = 1 then takes the upper colour
				// instead of dividing by zero. Example: with stops at 0 and 0.5, the point 0.25
				// gives f = 0.5.
				double f = span > 0 ? (point - lower.getPosition()) / span : 1;
				return mix(lower.getColor(), upper.getColor(), f);
			}
		}
		return points.get(points.size() - 1).getColor();
	}

	/**
	 * f is in [0, 1] here, so each rounded channel stays within its two end values. Alpha is
	 * interpolated like the colour channels.
	 */
	private static Color mix(Color a, Color b, double f) {
		return new Color(
				(int) Math.round(a.getRed() + (b.getRed() - a.getRed()) * f),
				(int) Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * f),
				(int) Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * f),
				(int) Math.round(a.getAlpha() + (b.getAlpha() - a.getAlpha()) * f));
	}
}

/*
 * Holds a gradient together with either the p-value of each class or one predicted value,
 * depending on which constructor built it.
 */
package com.rennevik.modeling.ml;

import com.rennevik.modeling.data.SparseFeature;

import java.util.List;

/**
 * A gradient plus either p-values (classification) or a predicted value (regression).
 */
public class GradientResult {
	private List<SparseFeature> gradient;
	private double[] pvals;
	/**
	 * Stays NaN when the p-value constructor is used; pvals stays null when the predicted-value
	 * constructor is used.
	 */
	private double y_hat = Double.NaN;

	public GradientResult(List<SparseFeature> gradient, double[] pvals) {
		this.gradient = gradient;
		this.pvals = pvals;
	}

	public GradientResult(List<SparseFeature> gradient, double y_hat) {
		this.gradient = gradient;
		this.y_hat = y_hat;
	}

	public List<SparseFeature> getGradient() {
		return gradient;
	}

	public double[] getPvals() {
		return pvals;
	}

	public double getY_hat() {
		return y_hat;
	}
}

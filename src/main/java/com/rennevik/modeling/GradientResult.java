/*
 * Carries a gradient as sparse features together with either class p-values or a single predicted
 * value. The constructor chosen sets isClassification, and toString uses that flag to decide which
 * of the two it prints.
 */
package com.rennevik.modeling;

import java.util.Arrays;

public class GradientResult {
    private ISparseFeature[] gradient;
    private double[] pvals;
    /**
     * Boxed and set to NaN, so a result built without y_hat reports NaN; getY_hat unboxes it.
     */
    private Double y_hat = Double.NaN;
    private boolean isClassification;

    /**
     * Leaves isClassification false and pvals null, so toString takes the regression branch and
     * prints y_hat as NaN.
     */
    public GradientResult(ISparseFeature[] gradient) {
        this.gradient = gradient;
    }

    public GradientResult(ISparseFeature[] gradient, double[] pvals) {
        this.gradient = gradient;
        this.setPvals(pvals);
        this.setClassification(true);
    }

    public GradientResult(ISparseFeature[] gradient, double y_hat) {
        this.gradient = gradient;
        this.y_hat = y_hat;
        this.setClassification(false);
    }

    public ISparseFeature[] getGradient() {
        return gradient;
    }

    public void setGradient(ISparseFeature[] gradient) {
        this.gradient = gradient;
    }

    public double getY_hat() {
        return y_hat;
    }

    public void setY_hat(double y_hat) {
        this.y_hat = y_hat;
    }

    public boolean isClassification() {
        return isClassification;
    }

    public void setClassification(boolean isClassification) {
        this.isClassification = isClassification;
    }

    @Override
    public String toString() {
        if (isClassification) {
            // Reads pvals[0] and pvals[1], so a classification result needs at least two p-values.
            return "GradientResult [gradient=" + Arrays.toString(gradient) + ", pvals=[" + pvals[0] + "," + pvals[1] + "]]";
        } else {
            return "GradientResult [gradient=" + Arrays.toString(gradient) + ", y_hat=" + y_hat + "]";
        }
    }

    public double[] getPvals() {
        return pvals;
    }

    public void setPvals(double[] pvals) {
        this.pvals = pvals;
    }
}

/*
 * Holds one gradient computation as a sparse feature array plus either class p-values or a
 * regression prediction. The constructor used sets isClassification, and toString reads that flag
 * to print p-values or y_hat. The gradient-only constructor leaves the flag false and y_hat NaN.
 * Setters change each field on its own, so the flag and the filled-in result can drift apart.
 */
package com.rennevik.modeling;

import com.rennevik.modeling.data.ISparseFeature;

import java.util.Arrays;

/**
 * Wrapper class for returning gradient calculations
 */
public class GradientResult {
    private ISparseFeature[] gradient;
    /**
     * Boxed and NaN by default, so getY_hat returns NaN unless the regression constructor or
     * setY_hat supplied a value.
     */
    private Double y_hat = Double.NaN;
    private double[] pvals;
    private boolean isClassification;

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
        // The classification branch indexes pvals, so it needs a non-null, non-empty array.
        if (isClassification)
            return "GradientResult [gradient=" + Arrays.toString(gradient) +
                    ", pvals=[" + pvals[0] + "," + pvals[0] + "]]";
        else
            return "GradientResult [gradient=" + Arrays.toString(gradient) +
                    ", y_hat=" + y_hat + "]";
    }

    public double[] getPvals() {
        return pvals;
    }

    public void setPvals(double[] pvals) {
        this.pvals = pvals;
    }

}

package com.rennevik.modeling.ml.cp.nonconf;

import java.util.List;

/**
 * The label indexes denseScores directly, so it must lie within that array's bounds.
 */
public interface NonconfMeasureClassification extends NonconfMeasure {


    /**
     * Calculates and returns the nonconformity value for a classification and a specific actual label
     *
     * @param actualLabel [0,Num classes]
     * @param denseScores
     */
    public double calculateNonconfValue(int actualLabel, double[] denseScores);


    /**
     * Calculates the p-values given a set of scores and actual scores
     *
     * @param actualScores
     * @param actualLabel
     * @param denseScores  [negative, positive] if binary
     */
    public double calculatePvalue(List<Double> actualScores, int actualLabel, double[] denseScores);


}

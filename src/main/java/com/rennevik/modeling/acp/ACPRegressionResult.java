/*
 * Regression result type whose constructors pass all their arguments unchanged to the
 * CPRegressionResult superclass; it adds only a toString that prints the point prediction,
 * distance, interval, confidence, observed minimum and maximum, and capped interval.
 */
package com.rennevik.modeling.acp;

import org.javatuples.Pair;

/**
 * Implements the predictions and prediction intervals given by the underlying inductive conformal method and attaches
 * the information given by the CP statistics.
 */
public class ACPRegressionResult extends com.rennevik.modeling.ml.cp.CPRegressionResult {


    public ACPRegressionResult(double prediction) {
        super(prediction);
    }

    public ACPRegressionResult(double y_hat, double distance, Pair<Double,Double> interval, double confidence) {
        super(y_hat,distance,interval,confidence);
    }

    public ACPRegressionResult(double y_hat, double distance, Pair<Double,Double> interval, double confidence, double minObservation, double maxObservation, double cappedInterval) {
        super(y_hat,distance,interval,confidence, minObservation, maxObservation, cappedInterval);
    }

    @Override
    public String toString(){
        Double lower = null;
        Double upper = null;

        Double lowerCapped = null;
        Double upperCapped = null;
        // The capped interval is read only when the plain interval is set; otherwise all four
        // bounds print as null.
        if(interval !=null) {
            lower = interval.getValue0();
            upper = interval.getValue1();
            lowerCapped = (Double) getCappedInterval().getValue0();
            upperCapped = (Double) getCappedInterval().getValue1();
        }
        // MP labels the point prediction y_hat, and each interval prints as [lower,upper].
        return "ACPRegressionResult: "
                +"MP="+y_hat+", distance="+distance+ ", interval=[" +lower+","+upper+"] "
                + "confidence="+confidence
                + ", minObs="+minObs+ ", maxObs="+maxObs + ", cappedInterval=[" +lowerCapped+","+upperCapped+"]";
    }

}

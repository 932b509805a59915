/*
 * Wraps a regression prediction from an ACP model. Each constructor passes its arguments straight
 * to ICPRegressionResult, and toString prints the point prediction, distance, interval,
 * confidence, observation bounds and capped interval.
 */
package com.rennevik.modeling.acp;

import com.rennevik.modeling.icp.ICPRegressionResult;

import org.javatuples.Pair;

/**
 * Regression result returned by an ACP model.
 */
public class ACPRegressionResult extends ICPRegressionResult {
	public ACPRegressionResult(double y_hat) {
		super(y_hat);
	}
	
	public ACPRegressionResult(double yhat, double distance, Pair<Double,Double> interval, double confidence) {
		super(yhat, distance, interval, confidence);
	}
	
	/**
	 * Constructor that also takes the out-of-bag error and the observation bounds.
	 */
	public ACPRegressionResult(double y_hat, double y_hat_std_err, Pair<Double,Double> interval, double confidence,
			double oobError,
			double minObs, double maxObs) {
		super(y_hat, y_hat_std_err, interval, confidence, oobError, minObs, maxObs);
	}
	

	@Override 
	public String toString() {
		// The bounds start as null, so a result without an interval prints "null" for both the raw
		// and the capped interval rather than failing.
		Double lb=null,ub=null,cappedLb=null,cappedUb=null;
		if(interval!=null) {
			lb=interval.getValue0();
			ub=interval.getValue1();
			// getCappedInterval is reached only when an interval exists.
			cappedLb=getCappedInterval().getValue0();
			cappedUb=getCappedInterval().getValue1();
		}
		// The MP label shows y_hat, the point prediction.
		return "ACPRegressionResult: MP=" + this.y_hat +
				", distance=" + this.distance +
				", interval=[" + lb +","+ub+
				"] confidence=" + this.confidence +
				", minObs="+minObs+", maxObs="+maxObs+", cappedInterval=["+cappedLb+","+cappedUb+"]";
	}
}

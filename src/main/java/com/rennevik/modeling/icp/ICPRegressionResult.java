/*
 * Holds one regression prediction of a conformal model: the predicted value y_hat, its interval
 * and confidence, a distance, the observed minimum and maximum, and an error estimate e_hat. Each
 * constructor fills a different subset of fields, and unset fields keep Java defaults.
 * getCappedInterval clamps the interval to the observed range, and toString prints both the raw
 * and the clamped interval.
 */
package com.rennevik.modeling.icp;

import org.javatuples.Pair;

/**
 * ICP model's regression prediction. Comprises a MP, the confidence, the
 * underlying confidence interval, the distance, the minimum and maximum
 * observation and the error estimate e_hat
 */
public class ICPRegressionResult {
	protected double y_hat;
	protected Pair<Double, Double> interval;
	protected double confidence;
	protected double distance;
	protected double minObs;
	protected double maxObs;
	protected double e_hat;

	public ICPRegressionResult(double y_hat, double distance,
			Pair<Double, Double> interval, double confidence) {
		super();
		this.y_hat = y_hat;
		this.distance = distance;
		this.confidence = confidence;
		this.interval = interval;
	}

	public ICPRegressionResult(double y_hat) {
		this.y_hat = y_hat;
	}
	
	/**
	 * Distance and confidence arrive boxed and are unboxed, so a null for either throws
	 * NullPointerException. This is the only constructor that sets minObs and maxObs.
	 */
	public ICPRegressionResult(double y_hat, Double distance,
			Pair<Double, Double> interval, Double confidence, double minObs,
			double maxObs, double e_hat) {
		this(y_hat, distance.doubleValue(), interval, confidence.doubleValue());
		this.minObs = minObs;
		this.maxObs = maxObs;
		this.e_hat = e_hat;
	}
	
	/**
	 * This constructor leaves interval null, so getCappedInterval must not be called on the result
	 * unless setInterval is called first.
	 */
	public ICPRegressionResult(double y_hat, double e_hat) {
		this(y_hat);
		this.e_hat = e_hat;
	}
	

	public double getY_hat() {
		return y_hat;
	}

	public void setY_hat(double y_hat) {
		this.y_hat = y_hat;
	}

	public Pair<Double, Double> getInterval() {
		return interval;
	}

	/**
	 * Each bound is clamped to [minObs, maxObs]. With minObs 0 and maxObs 10, the interval [-2,
	 * 15] becomes [0, 10] and [12, 15] becomes [10, 10]. If minObs and maxObs were never set, both
	 * are 0.0 and every interval collapses to [0, 0].
	 */
	public Pair<Double, Double> getCappedInterval() {
		double lowerLimit = this.minObs;
		double upperLimit = this.maxObs;

		double lower = interval.getValue0();
		double upper = interval.getValue1();
		if (lower > upperLimit)
			lower = upperLimit;
		if (lower < lowerLimit)
			lower = lowerLimit;

		if (upper < lowerLimit)
			upper = lowerLimit;
		if (upper > upperLimit)
			upper = upperLimit;

		return new Pair<Double, Double>(lower, upper);

	}

	public void setInterval(Pair<Double, Double> interval) {
		this.interval = interval;
	}

	public double getConfidence() {
		return confidence;
	}

	public void setConfidence(double confidence) {
		this.confidence = confidence;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public double getMinObs() {
		return minObs;
	}

	public void setMinObs(double minObs) {
		this.minObs = minObs;
	}

	public double getMaxObs() {
		return maxObs;
	}

	public void setMaxObs(double maxObs) {
		this.maxObs = maxObs;
	}

	public double getE_hat() {
		return e_hat;
	}

	public void setE_hat(double e_hat) {
		this.e_hat = e_hat;
	}

	@Override
	public String toString() {
		Double intervalLower = null;
		Double intervalUpper = null;
		Double cappedLower = null;
		Double cappedUpper = null;
		// The null check keeps toString usable for results built without an interval; e_hat is not
		// printed.
		if (interval != null) {
			intervalLower = interval.getValue0();
			intervalUpper = interval.getValue1();
			cappedLower = getCappedInterval().getValue0();
			cappedUpper = getCappedInterval().getValue1();
		}

		return new StringBuilder().append("ICPRegressionResult: MP=")
				.append(y_hat).append(", distance=").append(distance)
				.append(", interval=[").append(intervalLower).append(",")
				.append(intervalUpper).append("] confidence=")
				.append(confidence).append(", minObs=").append(minObs)
				.append(", maxObs=").append(maxObs).append(", cappedInterval=[")
				.append(cappedLower).append(",").append(cappedUpper)
				.append("]").toString();
	}

}

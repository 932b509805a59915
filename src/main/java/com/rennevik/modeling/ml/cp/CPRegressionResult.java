package com.rennevik.modeling.ml.cp;

import org.javatuples.Pair;

/**
 * Represents the regression prediction result in an conformal prediction
 */
public class CPRegressionResult {
    /**
     * Point prediction, E_y_hat
     */
    protected double y_hat;
    /**
     * Carried by the constructors taking e_hat but not printed by toString; stays 0.0 when one of
     * the other two constructors is used.
     */
    protected double e_hat;
    /**
     * There is a 1-a probability that the real value is contained in this interval.
     */
    protected Pair<Double, Double> interval;
    /**
     * There is a 1-a probability that the real value is contained in the interval. (1-a)
     */
    protected double confidence;
    /**
     * Distance (nonconf) from y_hat used to compute the interval.
     */
    protected double distance;
    /**
     * Minimum value of observed targets in train set.
     */
    protected double minObs;
    /**
     * Maximum value of observed targets in train set.
     */
    protected double maxObs;

    /**
     * Creates a new instance
     *
     * @param y_hat      Point prediction
     * @param distance   Distance used to compute the interval
     * @param confidence Confidence level (1-a)
     * @param interval   Confidence interval
     */
    public CPRegressionResult(double y_hat, double distance, Pair<Double, Double> interval, double confidence) {
        // Leaves minObs, maxObs and e_hat at 0.0, and getCappedInterval then clips to [0, 0] until
        // the setters are called.
        super();

        this.y_hat = y_hat;
        this.distance = distance;
        this.confidence = confidence;
        this.interval = interval;
    }

    /**
     * Creates a new instance
     *
     * @param y_hat      Point prediction
     */
    public CPRegressionResult(double y_hat) {
        // Leaves the interval null, so getCappedInterval throws until setInterval is called.
        // toString checks for this and prints null bounds instead.
        super();
        this.y_hat = y_hat;
    }

    /**
     * Boxed distance and confidence are unboxed, so a null for either throws a
     * NullPointerException before any field is assigned.
     */
    public CPRegressionResult(double y_hat, Double distance, Pair<Double, Double> interval, Double confidence, double minObs, double maxObs, double e_hat) {
        this(y_hat, distance.doubleValue(), interval, confidence.doubleValue());
        this.minObs = minObs;
        this.maxObs = maxObs;
        this.e_hat = e_hat;
    }

    public CPRegressionResult(double y_hat, double e_hat) {
        this(y_hat);
        this.e_hat = e_hat;
    }

    /**
     * Gets the point prediction (E[y_hat])
     * @return The point prediction (E[y_hat])
     */
    public double getY_hat() {
        return this.y_hat;
    }

    /**
     * Sets the point prediction (E[y_hat])
     * @param value Point prediction
     */
    public void setY_hat(double value) {
        this.y_hat = value;
    }

    /**
     * Gets the interval for the regression. There is a 1-a probability that the real value is contained in this interval.
     *
     * @return The interval for the regression
     */
    public Pair<Double, Double> getInterval() {
        return this.interval;
    }


    /**
     * Gets the interval for the regression clipped to the observed minimum and maximum.
     *
     * @return The capped interval for the regression
     */
    public Pair<Double, Double> getCappedInterval() {
        // Reads the current fields, so it assumes the interval was set. If minObs and maxObs were
        // never set, both stay 0.0 and every bound collapses to 0. For example, with interval [-3,
        // 12], minObs 0 and maxObs 10, this returns [0, 10].
        var interval = this.interval;
        var minObs = this.minObs;
        var maxObs = this.maxObs;

        double lower = interval.getValue0();
        double upper = interval.getValue1();

        // Lower is first held at or below maxObs and then raised to minObs. Because of that order,
        // minObs wins if minObs is greater than maxObs.
        if (lower > maxObs) lower = maxObs;
        if (lower < minObs) lower = minObs;

        // Upper is first raised to minObs and then held at or below maxObs. Because of that order,
        // maxObs wins here, so an inverted range gives lower above upper.
        if (upper < minObs) upper = minObs;
        if (upper > maxObs) upper = maxObs;

        return new Pair<>(lower, upper);
    }


    /**
     * Sets the interval for the regression. There is a 1-a probability that the real value is contained in this interval.
     *
     * @param value Interval
     */
    public void setInterval(Pair<Double, Double> value) {
        this.interval = value;
    }

    /**
     * Gets the probability that the real value is contained in the interval. (1-a)
     *
     * @return (1-a)
     */
    public double getConfidence() {
        return this.confidence;
    }

    /**
     * Sets the probability that the real value is contained in the interval. (1-a)
     */
    public void setConfidence(double value) {
        this.confidence = value;
    }


    /**
     * Distance (nonconf) from y_hat used to compute the interval.
     */
    public double getDistance() {
        return this.distance;
    }

    /**
     * Distance (nonconf) from y_hat used to compute the interval.
     */
    public void setDistance(double value) {
        this.distance = value;
    }

    /**
     * Gets minimum value of observed targets in train set.
     */
    public double getMinObs() {
        return this.minObs;
    }

    /**
     * Sets minimum value of observed targets in train set.
     */
    public void setMinObs(double value) {
        this.minObs = value;
    }

    /**
     * Gets maximum value of observed targets in train set.
     */
    public double getMaxObs() {
        return this.maxObs;
    }

    /**
     * Sets  maximum value of observed targets in train set.
     */
    public void setMaxObs(double value) {
        this.maxObs = value;
    }

    public double getE_hat() {
        return this.e_hat;
    }

    public void setE_hat(double value) {
        this.e_hat = value;
    }

    @Override
    public String toString() {
        Double lower = null;
        Double upper = null;
        Double cappedLower = null;
        Double cappedUpper = null;

        // getCappedInterval would throw on a null interval, so both raw and capped bounds print as
        // null when no interval is set.
        if (interval != null) {
            lower = interval.getValue0();
            upper = interval.getValue1();
            cappedLower = getCappedInterval().getValue0();
            cappedUpper = getCappedInterval().getValue1();
        }
        return new StringBuilder("ICPRegressionResult: MP=").append(y_hat)
                .append(", distance=").append(distance)
                .append(", interval=[").append(lower).append(",").append(upper).append("]")
                .append(" confidence=").append(confidence)
                .append(", minObs=").append(minObs)
                .append(", maxObs=").append(maxObs)
                .append(", cappedInterval=[").append(cappedLower).append(",").append(cappedUpper).append("]")
                .toString();
    }
}

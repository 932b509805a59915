package com.rennevik.modeling.ml.cp.nonconf;

/**
 * calculateInterval undoes calculateNonconfValue for the same sigma. When requiresErrorModel is
 * true, sigma comes from a model trained on errorModelResponseValue.
 */
public interface NonconfMeasureRegression extends NonconfMeasure {

    /**
     * Calculate the nonconformity measure for the specified experiment
     *
     * @param actualTrueValue
     * @param predictedValue
     * @param sigmaValue
     */
    public double calculateNonconfValue(double actualTrueValue, double predictedValue, double sigmaValue);

    /**
     * Calculate the interval half-width for a nonconformity value
     *
     * @param nonconfValue
     * @param sigma
     */
    public double calculateInterval(double nonconfValue, double sigma);


    /**
     * When this returns true, sigma passed to calculateNonconfValue and calculateInterval must
     * come from the error model. errorModelResponseValue throws when it is false, so check this
     * first.
     */
    public boolean requiresErrorModel();


    /**
     * If an error model is required, this produces the value that should be the target of the error model
     * Otherwise throws a runtime exception
     *
     * @param actualTrueValue
     * @param predictedValue
     */
    public double errorModelResponseValue(double actualTrueValue, double predictedValue);

}

package com.rennevik.modeling.ml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class captures the cross-validation results and stores measures such as
 * validity, efficiency, rmse, etc.
 */
public class CVResult {
    /**
     * NaN marks a measure that was never set. toString relies on this to decide which fields to
     * print.
     */
    private double validity = Double.NaN;
    private double efficiency = Double.NaN;
    private double rmse = Double.NaN;
    private double confidence = Double.NaN;
    private double credibility = Double.NaN;
    private double sdUncertainty = Double.NaN;
    private double sdCertainty = Double.NaN;
    private double observedFuzziness = Double.NaN;
    private double observedFuzzinessClass0 = Double.NaN;
    private double observedFuzzinessClass1 = Double.NaN;
    private List<String> classLabels;

    /**
     * Leaves efficiency, rmse, confidence and credibility as NaN.
     */
    public CVResult(double validity) {
        this.validity = validity;
    }

    /**
     * Leaves confidence and credibility as NaN, so toString omits them.
     */
    public CVResult(double validity, double efficiency, double rmse) {
        this.validity = validity;
        this.efficiency = efficiency;
        this.rmse = rmse;
    }

    public CVResult(double validity, double efficiency, double rmse, double confidence, double credibility) {
        this.validity = validity;
        this.efficiency = efficiency;
        this.rmse = rmse;
        this.confidence = confidence;
        this.credibility = credibility;
    }

    /**
     * Classification result: the two certainty measures and the observed fuzziness, overall and
     * for the records of class 0 and class 1.
     */
    public CVResult(double validity, double efficiency, double sdUncertainty, double sdCertainty,
            double observedFuzziness, double observedFuzzinessClass0, double observedFuzzinessClass1) {
        this.validity = validity;
        this.efficiency = efficiency;
        this.sdUncertainty = sdUncertainty;
        this.sdCertainty = sdCertainty;
        this.observedFuzziness = observedFuzziness;
        this.observedFuzzinessClass0 = observedFuzzinessClass0;
        this.observedFuzzinessClass1 = observedFuzzinessClass1;
    }

    public double getObservedFuzziness() {
        return observedFuzziness;
    }

    public double getObservedFuzzinessClass0() {
        return observedFuzzinessClass0;
    }

    public double getObservedFuzzinessClass1() {
        return observedFuzzinessClass1;
    }

    public void setClassLabels(List<String> classLabels) {
        this.classLabels = classLabels;
    }

    /**
     * The measures that are set (not NaN), by name; the per-class fuzziness is named by the class
     * labels when they are set.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        put(map, "validity", validity);
        put(map, "efficiency", efficiency);
        put(map, "rmse", rmse);
        put(map, "confidence", confidence);
        put(map, "credibility", credibility);
        put(map, "sdUncertainty", sdUncertainty);
        put(map, "sdCertainty", sdCertainty);
        put(map, "observedFuzziness", observedFuzziness);
        put(map, "observedFuzziness(" + (classLabels != null ? classLabels.get(0) : "0") + ")", observedFuzzinessClass0);
        put(map, "observedFuzziness(" + (classLabels != null ? classLabels.get(1) : "1") + ")", observedFuzzinessClass1);
        return map;
    }

    private static void put(Map<String, Object> map, String key, double value) {
        if (!Double.isNaN(value))
            map.put(key, value);
    }

    /**
     * Returns the validity of the model.
     *
     * @return the validity
     */
    public double getValidity() {
        return validity;
    }

    /**
     * Sets the validity of the model.
     * <p>
     * <p>
     * <b>NB!</b> Use only as help method for setting validity that is calculated
     * from some other source than this class. Unless you know what you are doing
     * use the regular constructor {@link #CVResult(double)} or
     * {@link #CVResult(double, double, double)} to get a correct object.
     *
     * @param validity the validity to set
     */
    public void setValidity(double validity) {
        this.validity = validity;
    }

    /**
     * Returns the efficiency of the model.
     *
     * @return the efficiency
     */
    public double getEfficiency() {
        return efficiency;
    }

    /**
     * Sets the efficiency of the model.
     * <p>
     * <p>
     * <b>NB!</b> Use only as help method for setting efficiency that is calculated
     * from some other source than this class. Unless you know what you are doing
     * use the regular constructor {@link #CVResult(double)} or
     * {@link #CVResult(double, double, double)} to get a correct object.
     *
     * @param efficiency the efficiency to set
     */
    public void setEfficiency(double efficiency) {
        this.efficiency = efficiency;
    }

    /**
     * Returns the root mean squared error (RMSE) of the model, or NaN if it was
     * not set.
     *
     * @return the rmse
     */
    public double getRmse() {
        return rmse;
    }

    /**
     * Sets the RMSE of the model.
     * <p>
     * <p>
     * <b>NB!</b> Use only as help method for setting RMSE that is calculated
     * from some other source than this class. Unless you know what you are doing
     * use the regular constructor {@link #CVResult(double)} or
     * {@link #CVResult(double, double, double)} to get a correct object.
     *
     * @param rmse the rmse to set
     */
    public void setRmse(double rmse) {
        this.rmse = rmse;
    }

    @Override
    public String toString() {
        // Credibility is printed only when confidence is set. A credibility set without a
        // confidence is never shown.
        if (!Double.isNaN(confidence)) {
            // RMSE is left out whenever it is NaN, for example in classification results.
            if (!Double.isNaN(rmse))
                return "CVResult {Efficiency:" + efficiency
                        + ", RMSE:" + rmse
                        + ", Validity:" + validity
                        + ", Credibility:" + credibility
                        + ", Confidence:" + confidence
                        + "}";
            else return "CVResult {Efficiency:" + efficiency
                    + ", Validity:" + validity
                    + ", Credibility:" + credibility
                    + ", Confidence:" + confidence
                    + "}";
        } else {
            // Efficiency and validity are always printed, even when they are NaN.
            if (!Double.isNaN(rmse))
                return "CVResult {Efficiency:" + efficiency
                        + ", RMSE:" + rmse
                        + ", Validity:" + validity
                        + "}";
            else return "CVResult {Efficiency:" + efficiency
                    + ", Validity:" + validity
                    + "}";
        }
    }
}

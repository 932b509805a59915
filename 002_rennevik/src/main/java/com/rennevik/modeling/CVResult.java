package com.rennevik.modeling;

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

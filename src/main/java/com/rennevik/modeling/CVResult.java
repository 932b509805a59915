/*
 * Holds cross-validation scores for validity, efficiency and RMSE, with NaN marking any score that
 * was not supplied.
 */
package com.rennevik.modeling;

public class CVResult {
    /**
     * Any score not given to a constructor stays NaN; the one-argument constructor sets only
     * validity.
     */
    private double efficiency = Double.NaN;
    private double validity = Double.NaN;
    private double rmse = Double.NaN;

    public CVResult(double validity) {
        this.validity = validity;
    }

    public CVResult(double validity, double efficiency, double rmse) {
        this.validity = validity;
        this.efficiency = efficiency;
        this.rmse = rmse;
    }

    public double getValidity() {
        return validity;
    }

    public void setValidity(double validity) {
        this.validity = validity;
    }

    public double getEfficiency() {
        return efficiency;
    }

    public void setEfficiency(double efficiency) {
        this.efficiency = efficiency;
    }

    public double getRmse() {
        return rmse;
    }

    public void setRmse(double rmse) {
        this.rmse = rmse;
    }

    @Override
    public String toString() {
        // RMSE is printed only when it has been set, while efficiency and validity are always
        // printed, as NaN if unset.
        if (!Double.isNaN(this.rmse)) {
            return "CVResult {Efficiency:" + efficiency + ", RMSE:" + rmse + ", Validity:" + validity + "}";
        } else {
            return "CVResult {Efficiency:" + efficiency + ", Validity:" + validity + "}";
        }
    }

}

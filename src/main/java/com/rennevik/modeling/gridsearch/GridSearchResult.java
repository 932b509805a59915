package com.rennevik.modeling.gridsearch;

/**
 * Result from GridSearch grid search functions.
 *
 */
public class GridSearchResult {

    /**
     * The best C value.
     */
    private double optimalC;
    /**
     * The best Gamma value.
     */
    private double optimalGamma;

    /**
     * True only when the five-argument constructor was used. It decides whether toString prints
     * beta, and setOptimalBeta does not change it.
     */
    private boolean hasBeta = false;
    /**
     * The best Beta value.
     */
    private double optimalBeta;
    /**
     * The best value for the optimized tuning parameter.
     */
    private double optimalResponseValue;
    /**
     * The parameter that was optimized. For a classification problem, only
     * OPTIMIZE_EFFICIENCY can be used.
     */
    private GridSearch.OptimizationType optimizationType;

    /**
     * This is the result form where beta was searched, so optimalBeta is meaningful and is
     * printed.
     */
    public GridSearchResult(double c, double gamma, double beta, double optimalValue, GridSearch.OptimizationType optimizationType) {
        this.optimalC = c;
        this.optimalGamma = gamma;
        this.optimalBeta = beta;
        this.hasBeta=true;
        this.optimalResponseValue = optimalValue;
        this.optimizationType = optimizationType;
    }

    /**
     * In this form, optimalBeta stays at the default 0.0 and hasBeta stays false, so
     * getOptimalBeta returns 0.0 and not a searched value.
     */
    public GridSearchResult(double c, double gamma, double optimalValue, GridSearch.OptimizationType optimizationType) {
        this.optimalC = c;
        this.optimalGamma = gamma;
        this.optimalResponseValue = optimalValue;
        this.optimizationType = optimizationType;
    }

    /**
     * @return the optimizationType
     */
    public GridSearch.OptimizationType getOptimizationType() {
        return optimizationType;
    }

    /**
     * @param optimizationType the optimizationType to set
     */
    public void setOptimizationType(GridSearch.OptimizationType optimizationType) {
        this.optimizationType = optimizationType;
    }

    /**
     * @return the optimalC
     */
    public double getOptimalC() {
        return optimalC;
    }

    /**
     * @param optimalC the optimalC to set
     */
    public void setOptimalC(double optimalC) {
        this.optimalC = optimalC;
    }

    /**
     * @return the optimalGamma
     */
    public double getOptimalGamma() {
        // This is NaN when the search ran with a linear implementation that ignores gamma.
        return optimalGamma;
    }

    /**
     * @param optimalGamma the optimalGamma to set
     */
    public void setOptimalGamma(double optimalGamma) {
        this.optimalGamma = optimalGamma;
    }

    /**
     * @return the result value
     */
    public double getOptimalResponseValue() {
        return optimalResponseValue;
    }

    /**
     * @param optimalValue the result property value to set
     */
    public void setOptimalResponseValue(double optimalValue) {
        this.optimalResponseValue = optimalValue;
    }

    /**
     * @return the optimalBeta
     */
    public double getOptimalBeta() {
        return optimalBeta;
    }

    /**
     * @param optimalBeta the optimalBeta to set
     */
    public void setOptimalBeta(double optimalBeta) {
        // Setting beta here does not mark the result as having a beta, so toString still omits it
        // for results built without one.
        this.optimalBeta = optimalBeta;
    }

    @Override
    public String toString() {
        if (hasBeta){
            return "GridSearchResult for " + optimizationType
                    + " {best value: " + optimalResponseValue + ", optimalC: " + optimalC
                    + ", optimalGamma: " + optimalGamma + ", optimalBeta: " + optimalBeta +"}";
        } else{
            return "GridSearchResult for " + optimizationType
                    + " {best value: " + optimalResponseValue + ", optimalC: " + optimalC
                    + ", optimalGamma: " + optimalGamma + "}";
        }
    }
}

package com.rennevik.modeling.ml.cp.acp;

import com.rennevik.modeling.ml.cp.CPRegressionModel;
import com.rennevik.modeling.ml.cp.icp.ICPRegressionModelBase;
import com.rennevik.modeling.ml.cp.nonconf.NonconfMeasureRegression;

import java.util.List;

/**
 * Represents an Aggregated Inductive Conformal Probabilistic regression model
 */
public interface ACPRegression extends CPRegressionModel, ACPModel {
    /**
     * Get the inner ICP regression models
     *
     * @return Inner ICP regression models
     */
    List<ICPRegressionModelBase> getModels();

    /**
     * Set the inner ICP regression models
     *
     * @param models Inner ICP regression models
     */
    void setModels(List<ICPRegressionModelBase> models);


    /**
     * Sets the nonconformity measure to use for the conformity calculation
     */
    void setNonconfMeasure(NonconfMeasureRegression value);

    /**
     * Gets the nonconformity measure used.
     *
     * @return Nonconformity measure used for the conformity measure
     */
    NonconfMeasureRegression getNonconfMeasure();

    /**
     * Makes a copy of this ACP Regression model.
     *
     * @return New ACP copy
     */
    ACPRegression copy();
}

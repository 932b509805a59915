package com.rennevik.modeling.ml.cp;

import com.rennevik.modeling.commons.auth.InvalidLicenseException;
import com.rennevik.modeling.data.SparseFeature;
import com.rennevik.modeling.ml.base.PredictiveModel;

import java.util.List;

/**
 * Represents a conformal regression model
 */
public interface CPRegressionModel extends PredictiveModel, ConformalModel {


    /**
     * Performs regression for a given feature vector and significance values
     *
     * @param entity Feature vector
     * @param significance list of significance values
     * @return The regression results
     * @throws IllegalAccessException  If the model is not ready
     * @throws InvalidLicenseException If the license does not support this operation
     */
    List<CPRegressionResult> predict(List<SparseFeature> entity, List<Double> significance) throws IllegalAccessException, InvalidLicenseException;

    /**
     * Performs regression for a given feature vector and distance values
     *
     * @param entity Feature vector
     * @param distanceValues Distance values
     * @return The regression results
     * @throws IllegalAccessException  If the model is not ready
     * @throws InvalidLicenseException If the license does not support this operation
     */
    List<CPRegressionResult> predictDistances(List<SparseFeature> entity, List<Double> distanceValues) throws IllegalAccessException, InvalidLicenseException;
}

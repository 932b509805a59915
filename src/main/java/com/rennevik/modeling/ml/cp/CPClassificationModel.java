package com.rennevik.modeling.ml.cp;

import com.rennevik.modeling.commons.auth.InvalidLicenseException;
import com.rennevik.modeling.data.SparseFeature;
import com.rennevik.modeling.ml.base.LabeledModel;

import java.util.List;

/**
 * Represents a conformal probabilistic classification model
 */
public interface CPClassificationModel extends LabeledModel, ConformalModel {

    /**
     * Performs classification for a given feature vector
     *
     * @param entity Feature vector
     * @return The prediction vector for each output
     * @throws IllegalAccessException  If the model is not ready
     * @throws InvalidLicenseException If the license does not support this operation
     */
    double[] predict(List<SparseFeature> entity) throws IllegalAccessException, InvalidLicenseException;

    /**
     * Gets if the model uses stratified sampling
     *
     * @return True if uses stratified sampling, False otherwise
     */
    boolean getUseStratifiedSampling();

    /**
     * Sets if the model should use stratified sampling
     *
     * @param value Stratified sampling. True to set stratified sampling. False to not use it
     */
    void setUseStratifiedSampling(boolean value);
}

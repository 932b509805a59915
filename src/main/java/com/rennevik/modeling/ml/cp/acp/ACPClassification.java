package com.rennevik.modeling.ml.cp.acp;

import com.rennevik.modeling.SeedGenerator;
import com.rennevik.modeling.commons.auth.InvalidLicenseException;
import com.rennevik.modeling.data.SparseFeature;
import com.rennevik.modeling.ml.cp.CPClassificationModel;
import com.rennevik.modeling.ml.cp.icp.AbstractICPModel;
import com.rennevik.modeling.ml.cp.nonconf.NonconfMeasureClassification;

import java.util.List;

/**
 * Represents an Aggregated Inductive Conformal Probabilistic classification model
 */
public interface ACPClassification extends CPClassificationModel, ACPModel {
    /**
     * Performs conformal probabilistic classification for a given feature vector
     *
     * @param entity Feature vector
     * @return The prediction vector for each output
     */
    @Override
    double[] predict(List<SparseFeature> entity) throws IllegalAccessException, InvalidLicenseException;

    /**
     * Get the inner ICP classification models
     *
     * @return Inner ICP classification models
     */
    List<AbstractICPModel> getModels();

    /**
     * Set the inner ICP classification models
     *
     * @param models Inner ICP classification models
     */
    void setModels(List<AbstractICPModel> models);

    /**
     * Sets the nonconformity measure to use for the conformity calculation
     */
    void setNonconfMeasure(NonconfMeasureClassification value);

    /**
     * Gets the nonconformity measure used.
     *
     * @return Nonconformity measure used for the conformity measure
     */
    NonconfMeasureClassification getNonconfMeasure();

    /**
     * Sets the seed generator used by the ACP model
     */
    @Override
    void setSeedGenerator(final SeedGenerator seedGenerator);

    /**
     * Makes a copy of this ACP Classification model.
     *
     * @return New ACP copy
     */
    ACPClassification copy();
}

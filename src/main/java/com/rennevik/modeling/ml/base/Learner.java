package com.rennevik.modeling.ml.base;

import com.rennevik.modeling.ModelProperties;
import com.rennevik.modeling.SeedGenerator;
import com.rennevik.modeling.commons.auth.InvalidLicenseException;
import com.rennevik.modeling.data.Problem;
import com.rennevik.modeling.data.SparseFeature;
import com.rennevik.modeling.ml.CVResult;
import com.rennevik.modeling.ml.GradientResult;

import java.util.List;

/**
 * Represents a model that allow training
 */
public interface Learner extends ModelProperties {

    /**
     * Gets the seed generator
     *
     * @return Default seed generator to propagate the random state
     */
    SeedGenerator getSeedGenerator();

    /**
     * Sets the seed generator to propagate the random state
     *
     * @param value Seed generator
     */
    void setSeedGenerator(SeedGenerator value);

    /**
     * States if the learner can predict
     * <br>
     *
     * @return True if can predict
     */
    boolean isTrained();

    /**
     * Trains the learner with the given data
     *
     * @param data Dataset to train
     * @throws IllegalArgumentException if the data cannot be used to train the learner
     */
    void train(Problem data) throws IllegalArgumentException, InvalidLicenseException;

    /**
     * Performs cross-validation
     *
     * @param data           Data to cross validation
     * @param numFolds       Number of folds to use in the cross-validation
     * @param numRuns        Number of runs to perform
     * @param missingValue   Missing value (if any)
     * @param missingMode    Missing mode (if any)
     * @return Cross-validation results
     * @throws IllegalAccessException        If this operation is not allowed
     * @throws InvalidLicenseException       If the license does not allow this operation
     * @throws UnsupportedOperationException If this learner does not support cross-validation
     */
    CVResult crossValidate(Problem data, int numFolds, int numRuns, double missingValue, double missingMode) throws InvalidLicenseException, IllegalAccessException, UnsupportedOperationException;

    /**
     * Calculates the gradient of the model for the given feature vector
     *
     * @param features Feature vector to use
     * @return The learner's gradient for the given example
     * @throws IllegalAccessException  If the model is not ready
     * @throws InvalidLicenseException If the license does not allow this operation
     */
    GradientResult calculateGradient(List<SparseFeature> features) throws IllegalAccessException, InvalidLicenseException;

    /**
     * Determines if the current learner is compatible with another one
     *
     * @param otherLearner Other learner
     * @return {@code true} if this learner is compatible with the other, {@code false} otherwise
     */
    boolean isCompatibleWith(Learner otherLearner);



    /**
     * Merges this learner's state with another one
     * @param otherLearner Other learner
     *
     * @throws IllegalArgumentException If the other learner cannot be merged
     */
    void mergeFrom(Learner otherLearner) throws IllegalArgumentException;
}

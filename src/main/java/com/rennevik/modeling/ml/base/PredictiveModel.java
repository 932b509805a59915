package com.rennevik.modeling.ml.base;

import com.rennevik.modeling.ModelProperties;

/**
 * Represents a predictor model.
 * This doesn't provide methods because the predict methods vary depending on the learner
 */
public interface PredictiveModel extends ModelProperties {





}

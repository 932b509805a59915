package com.rennevik.modeling.ml.cp;

import com.rennevik.modeling.ml.base.Learner;

/**
 * Represents a conformal model
 */
public interface ConformalModel extends Learner {





}

package com.rennevik.modeling.ml.base;

import com.rennevik.modeling.ModelProperties;

import java.util.List;

/**
 * Attaches labels to the outputs
 */
public interface LabeledModel extends ModelProperties {

    /**
     * Gets the list of labels
     *
     * @return List of output labels
     */
    List<String> getLabels();

    /**
     * Returns the number of classes
     *
     * @return Number of output classes
     */
    int getNumClasses();



}

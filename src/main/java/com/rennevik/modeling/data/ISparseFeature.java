package com.rennevik.modeling.data;

/**
 * The interface to define how we will pass one attribute in a dataset (one feature) into a model
 *
 */
public interface ISparseFeature extends Comparable<ISparseFeature>{

    /**
     * Gets the index of the feature, in terms of the position of the feature in the list of all features in a dataset 
     *
     * @return the index of the feature
     */
    int getIndex();

    /**
     * Gets the value of the feature.
     *
     * @return the value of the feature
     */
    double getValue();

    /**
     * Sets the value of this feature
     *
     * @param value the new value
     */
    void setValue(double value);
    
    /**
     * Converts the current object to a string.
     *
     * @return the string representation of this attribute-value pair
     */
    @Override
    String toString();

}

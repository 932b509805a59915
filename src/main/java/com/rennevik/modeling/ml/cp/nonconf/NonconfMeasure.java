package com.rennevik.modeling.ml.cp.nonconf;

/**
 * The text from getInfo is what NonConformityUtils saves and matches on when loading, so renaming
 * it breaks saved files.
 */
public interface NonconfMeasure {

    /**
     * Get a info about the nonconf measure such as name and version number
     * Can also include parameters
     */
    public String getInfo();



}

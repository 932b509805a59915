package com.rennevik.modeling.nonconf;

/**
 * The text from getInfo is what NonConformityUtils saves and matches on when loading, so renaming
 * it breaks saved files.
 */
public interface INonconfMeasure {

    /**
     * Get a info about the nonconf measure such as name and version number
     * Can also include parameters
     */
    public String getInfo();



}

package com.rennevik.modeling.data;

/**
 * The index/value feature that records and gradients are built from.
 */
public class SparseFeatureImpl extends SparseFeature {

	/**
	 * Index and value go straight to SparseFeature, with no range check here.
	 */
	public SparseFeatureImpl(int index, double value) {
		super(index, value);
	}
}

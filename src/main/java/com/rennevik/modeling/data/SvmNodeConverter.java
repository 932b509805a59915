/*
 * Wraps one sparse feature; toSvmNode builds a fresh LibSVM svm_node on every call and copies the
 * feature's index and value into its public fields.
 */
package com.rennevik.modeling.data;

import libsvm.svm_node;

/**
 * Turns a sparse feature into a LibSVM node.
 */
public final class SvmNodeConverter {

	private final ISparseFeature feature;

	private SvmNodeConverter(ISparseFeature feature) {
		this.feature = feature;
	}

	public static SvmNodeConverter convert(ISparseFeature feature) {
		return new SvmNodeConverter(feature);
	}

	public svm_node toSvmNode() {
		svm_node node = new svm_node();
		node.index = feature.getIndex();
		node.value = feature.getValue();
		return node;
	}
}

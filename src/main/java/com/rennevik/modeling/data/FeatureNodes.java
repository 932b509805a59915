/*
 * Wraps one sparse feature and, on each call of toFeatureNode, copies its index and value into a
 * new LibLinear FeatureNode; convert and from both only construct the wrapper, and toFeature
 * returns that same node.
 */
package com.rennevik.modeling.data;

import de.bwaldvogel.liblinear.Feature;
import de.bwaldvogel.liblinear.FeatureNode;

/**
 * Turns a sparse feature into a LibLinear feature node.
 */
public final class FeatureNodes {

	private final ISparseFeature feature;

	private FeatureNodes(ISparseFeature feature) {
		this.feature = feature;
	}

	public static FeatureNodes convert(ISparseFeature feature) {
		return new FeatureNodes(feature);
	}

	public static FeatureNodes from(ISparseFeature feature) {
		return new FeatureNodes(feature);
	}

	public FeatureNode toFeatureNode() {
		return new FeatureNode(feature.getIndex(), feature.getValue());
	}

	public Feature toFeature() {
		return toFeatureNode();
	}
}

/*
 * Precomputed classification model that keeps its own copy of the label list and adds
 * classification keys to the parent's exported properties, so the class count and the negative and
 * positive values all come from that list.
 */
package com.rennevik.modeling.io.bndTools;

import com.rennevik.modeling.cheminf.SignaturesProblem;
import com.rennevik.modeling.commons.ModelVersion;
import com.rennevik.modeling.ml.base.LabeledModel;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

public final class LabeledPrecomputedModel extends PrecomputedRegressionModel implements LabeledModel {

	private List<String> labels;

	public LabeledPrecomputedModel(SignaturesProblem problem, String modelName, ModelVersion modelVersion,
			String modelCategory, List<String> labels) {
		super(problem, modelName, modelVersion, modelCategory);
		// The copy hides later changes to the caller's list; a null list throws here.
		this.labels = new ArrayList<>(labels);
	}

	@Override
	public List<String> getLabels() {
		return labels;
	}

	@Override
	public JSONObject getProperties() throws IllegalAccessException {
		JSONObject bt = super.getProperties();

		if ((getModelName() == null) || getModelName().isEmpty()) {
			bt.put("model.name", "precomputed_classification_problem");
		}
		bt.put("isClassification", true);
		bt.put("labels", labels);
		// Labels 0 and 1 become the negative and positive values, so at least two labels are
		// required.
		bt.put("negativeValue", labels.get(0));
		bt.put("positiveValue", labels.get(1));
		return bt;
	}

	@Override
	public int getNumClasses() {
		return labels.size();
	}

}

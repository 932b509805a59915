/*
 * Adds a label list to the precomputed model and writes it into the properties, reporting the
 * first label as the negative value and the second as the positive value.
 */
package com.rennevik.modeling.io.bndTools;

import com.rennevik.modeling.Classification;
import com.rennevik.modeling.cheminf.SignaturesProblem;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

public final class PrecomputedClassificationModel extends PrecomputedModel implements Classification {
	
	
	private List<String> labels;
	
	public PrecomputedClassificationModel(SignaturesProblem cd, String id, String name, String version, List<String> labels) {
		super(cd,id,name,version);
		// The given list is copied, so later changes by the caller do not affect the model; a null
		// list fails here.
		this.labels = new ArrayList<String>(labels);		
	}
	
	
	@Override
	public final List<String> getLabels() {
		return labels;
	}

	@Override
	public final JSONObject getProperties()  throws IllegalAccessException{
		JSONObject obj = super.getProperties();
		obj.put("isClassification", true);
		obj.put("labels",labels);
		// Needs at least two labels; with fewer, the calls here throw IndexOutOfBoundsException.
		obj.put("negativeValue", labels.get(0));
		obj.put("positiveValue",labels.get(1));
		return obj;
	}
}

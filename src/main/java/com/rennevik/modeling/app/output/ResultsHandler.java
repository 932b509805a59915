/*
 * Gathers the prediction results for one molecule through setters and renders them in two ways.
 * getJSON nests each present result under its own key. getFlatMapping flattens them into
 * column-name keys built by Statistics helpers and turns nested parts into JSON strings. Results
 * that were never set are left out of both outputs rather than written as empty or null.
 */
package com.rennevik.modeling.app.output;

import com.rennevik.modeling.cheminf.SignificantSignature;
import com.rennevik.modeling.ml.cp.CPRegressionResult;
import com.rennevik.util.Statistics;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Collects the results for one molecule (p-values, predicted labels, regression intervals,
 * significant signature or generated signatures) and hands them to the outputters, either as JSON
 * or as flat properties named like the SMILES output columns that CliSettings.initOutputter lists.
 */
public class ResultsHandler {

	private Map<String, Double> pvalues;
	/**
	 * Keyed by confidence in insertion order. Adding labels for a confidence already present
	 * replaces the earlier list but keeps its position.
	 */
	private Map<Double, List<String>> predictedLabels = new LinkedHashMap<>();
	private List<CPRegressionResult> confidenceResults;
	private List<CPRegressionResult> distanceResults;
	private SignificantSignature significantSignature;
	private Map<String, ?> generatedSignatures;

	public ResultsHandler() {
	}

	public void setPvalues(Map<String, Double> pvalues) {
		this.pvalues = pvalues;
	}

	public Map<String, Double> getPvalues() {
		return pvalues;
	}

	public void addPredictedLabels(double confidence, List<String> labels) {
		predictedLabels.put(confidence, labels);
	}

	/**
	 * Despite the name, each call replaces the previous list rather than appending to it; the
	 * distance-based method behaves the same way.
	 */
	public void addRegressionResultConfBased(List<CPRegressionResult> results) {
		confidenceResults = results;
	}

	public void addRegressionResultDistanceBased(List<CPRegressionResult> results) {
		distanceResults = results;
	}

	public void setSignificantSignatureResult(SignificantSignature signature) {
		significantSignature = signature;
	}

	public void setGeneratedSignatures(Map<String, ?> signatures) {
		generatedSignatures = signatures;
	}

	@SuppressWarnings("unchecked")
	public JSONObject getJSON() {
		JSONObject json = new JSONObject();
		if (pvalues != null) {
			json.put("pValues", new JSONObject(pvalues));
		}
		if (!predictedLabels.isEmpty()) {
			JSONArray sets = new JSONArray();
			for (Map.Entry<Double, List<String>> e : predictedLabels.entrySet()) {
				JSONObject set = new JSONObject();
				set.put("confidence", e.getKey());
				JSONArray labels = new JSONArray();
				labels.addAll(e.getValue());
				set.put("labels", labels);
				sets.add(set);
			}
			json.put("predictedLabels", sets);
		}
		if (confidenceResults != null) {
			JSONArray intervals = new JSONArray();
			for (CPRegressionResult r : confidenceResults) {
				JSONObject interval = new JSONObject();
				interval.put("confidence", r.getConfidence());
				interval.put("predictedValue", r.getY_hat());
				// Lower and upper are the first and second values of the capped interval's pair.
				interval.put("lower", r.getCappedInterval().getValue0());
				interval.put("upper", r.getCappedInterval().getValue1());
				intervals.add(interval);
			}
			json.put("intervals", intervals);
		}
		if (distanceResults != null) {
			JSONArray distances = new JSONArray();
			for (CPRegressionResult r : distanceResults) {
				JSONObject distance = new JSONObject();
				distance.put("distance", r.getDistance());
				distance.put("predictedValue", r.getY_hat());
				distance.put("confidence", r.getConfidence());
				distances.add(distance);
			}
			json.put("distances", distances);
		}
		if (significantSignature != null) {
			JSONObject ss = new JSONObject();
			ss.put("signature", significantSignature.getSignature());
			ss.put("height", significantSignature.getHeight());
			// Atom values are written only when the signature has them. The placeholder result
			// that CpPredictor builds for an empty gradient carries an empty map, so it still
			// appears as an empty object.
			if (significantSignature.getAtomValues() != null) {
				ss.put("atomValues", new JSONObject(significantSignature.getAtomValues()));
			}
			json.put("significantSignature", ss);
		}
		if (generatedSignatures != null) {
			json.put("generatedSignatures", new JSONObject(generatedSignatures));
		}
		return json;
	}

	public Map<Object, Object> getFlatMapping() {
		Map<Object, Object> flat = new LinkedHashMap<>();
		if (pvalues != null) {
			// Unlike getJSON, nested parts are stored here as JSON text rather than as objects.
			flat.put("P-values", new JSONObject(pvalues).toJSONString());
		}
		for (Map.Entry<Double, List<String>> e : predictedLabels.entrySet()) {
			// Each confidence level gets its own column, named by
			// Statistics.classificationConfidenceName; the value is the label list itself.
			flat.put(Statistics.classificationConfidenceName(e.getKey()), e.getValue());
		}
		if (confidenceResults != null) {
			for (CPRegressionResult r : confidenceResults) {
				// Each confidence level gets two columns named by Statistics; the same confidence
				// appearing twice overwrites the earlier pair.
				flat.put(Statistics.regressionLowerName(r.getConfidence()), r.getCappedInterval().getValue0());
				flat.put(Statistics.regressionUpperName(r.getConfidence()), r.getCappedInterval().getValue1());
			}
		}
		if (distanceResults != null) {
			// The single predicted-value column comes from the first distance result. An empty
			// list writes neither that column nor any distance column.
			if (!distanceResults.isEmpty()) {
				flat.put("Predicted value", distanceResults.get(0).getY_hat());
			}
			for (CPRegressionResult r : distanceResults) {
				// Each distance becomes a column holding the confidence reached at that distance.
				flat.put(Statistics.distanceName(r.getDistance()), r.getConfidence());
			}
		}
		if (significantSignature != null) {
			flat.put("Significant Signature", significantSignature.getSignature());
			flat.put("Significant Signature Height", significantSignature.getHeight());
			if (significantSignature.getAtomValues() != null) {
				flat.put("Atom values", new JSONObject(significantSignature.getAtomValues()).toJSONString());
			}
		}
		if (generatedSignatures != null) {
			flat.put("Generated Signatures", new JSONObject(generatedSignatures).toJSONString());
		}
		return flat;
	}
}

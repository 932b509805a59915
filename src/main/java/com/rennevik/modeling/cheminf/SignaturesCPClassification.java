/*
 * Wraps a conformal classification model for molecules. Chemical files are loaded, through
 * CpPredictor, into the problem data it holds, together with a list of at least two class labels.
 * Training hands that data to the model, and prediction turns a molecule into sparse features and
 * maps each returned p-value to the label at the same index. Labels must stay the same across
 * loading, joining and prediction, and a later load or join with a different list is rejected.
 * join chooses by the other object's type whether to merge with another classifier, take
 * precomputed labelled data, or defer to CpPredictor.
 */
package com.rennevik.modeling.cheminf;

import com.rennevik.modeling.OSGiSaveableModel;
import com.rennevik.modeling.commons.auth.LicenseChecker;
import com.rennevik.modeling.data.Problem;
import com.rennevik.modeling.io.bndTools.LabeledPrecomputedModel;
import com.rennevik.modeling.ml.base.Learner;
import com.rennevik.modeling.ml.base.LabeledModel;
import com.rennevik.modeling.ml.cp.CPClassificationModel;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public final class SignaturesCPClassification extends CpPredictor implements LabeledModel {
	private static final Logger logger = LoggerFactory.getLogger(SignaturesCPClassification.class);

	/**
	 * Index i names class i of modelimpl's output, and getProperties treats index 0 as the
	 * negative value and index 1 as the positive one. It stays null until a load, setLabels or
	 * join sets it.
	 */
	private List<String> labels;
	/**
	 * predictMondrian rejects a null value here; join adopts the other predictor's model when this
	 * one is null.
	 */
	private CPClassificationModel modelimpl;

	public <T extends CPClassificationModel>SignaturesCPClassification(T impl)
			throws IllegalAccessException {
		super();
		LicenseChecker.checkLicense();
		modelimpl = impl;
	}
	
	/**
	 * The heights are stored on the problem data returned by getProbInternal, not on this object.
	 */
	public <T extends CPClassificationModel>SignaturesCPClassification(T impl, int startHeight, int endHeight) throws IllegalAccessException{
		this(impl);
		getProbInternal().setStartHeight(startHeight);
		getProbInternal().setEndHeight(endHeight);
	}
	
	@Override
	public final void fromChemFile(URI uri, String endpoint, List<String> newLabels) throws IllegalArgumentException, IOException, IllegalAccessException {
		// At least two labels are needed because getProperties reads indexes 0 and 1.
		if(newLabels == null || newLabels.size() < 2){
			throw new IllegalArgumentException("class labels not valid");
		}
		// The first load (labels null or empty) accepts any list. Later loads must pass an equal
		// list in the same order, because List.equals compares order: ["A","B"] followed by
		// ["B","A"] is rejected.
		if(labels != null && !labels.isEmpty() && !labels.equals(newLabels)){
			throw new IllegalArgumentException("class labels does not match the existing labels");
		}
		super.fromChemFile(uri, endpoint, newLabels);
		// Labels are copied only after the parent load returns, so a load that throws leaves the
		// old labels in place.
		this.labels = new ArrayList<>(newLabels);
		logger.debug("Setting new labels to: " + newLabels);
	}
	
	/**
	 * Same label checks as the three-argument form, with the record type passed on to the parent
	 * load.
	 */
	@Override
	public final void fromChemFile(URI uri, String endpoint, List<String> newLabels, Problem.RecordType type) throws IllegalArgumentException, IllegalAccessException, IOException {
		if(newLabels == null || newLabels.size() < 2){
			throw new IllegalArgumentException("class labels not valid");
		}
		if(labels != null && !labels.isEmpty() && !labels.equals(newLabels)){
			throw new IllegalArgumentException("class labels does not match the existing labels");
		}
		super.fromChemFile(uri, endpoint, newLabels, type);
		this.labels = new ArrayList<>(newLabels);
		logger.debug("Setting new labels to: " + newLabels);
	}
	
	@Override
    public final void train()
			throws IllegalArgumentException, IllegalAccessException {
		modelimpl.train(getProbInternal());
	}

	/**
	 * Checks run in this order: license, model set, model trained, labels present, and label count
	 * equal to the model's class count. Example: labels ["inactive","active"] and p-values [0.12,
	 * 0.80] give {inactive=0.12, active=0.80}. The result is a HashMap, so its iteration order
	 * need not follow the label order.
	 */
	public final Map<String, Double> predictMondrian(IAtomContainer molecule)
			throws CDKException, IllegalAccessException {
		LicenseChecker.checkLicense();
		if(modelimpl == null){
			throw new IllegalAccessException("No CP-implementation set!");
		}
		if(!modelimpl.isTrained()){
			throw new IllegalAccessException("No trained model(s) exists");
		}
		if(labels == null || labels.isEmpty()){
			throw new IllegalAccessException("No valid labels set");
		}
		if(labels.size() != modelimpl.getNumClasses()){
			throw new IllegalAccessException("Number of labels not the same as number of classes");
		}
		double[] pvals = modelimpl.predict(moleculeToSparseFeatures(molecule));
		Map<String, Double> pvalMap = new HashMap<>();
		for(int i = 0; i < pvals.length; i++){
			pvalMap.put(labels.get(i), pvals[i]);
		}
		return pvalMap;
	}

	@Override
    public final Learner getPredictionModel(){
		return modelimpl;
	}
	
	public final CPClassificationModel getModelImpl(){
		return modelimpl;
	}
	
	public final void setModelImpl(CPClassificationModel impl){
		modelimpl = impl;
	}
	
	@Override
    public final List<String> getLabels(){
		// Returns a copy, so callers cannot change the stored labels. The ArrayList constructor
		// throws NullPointerException when no labels are set yet.
		List<String> l = new ArrayList<>(labels);
		return l;
	}
	
	/**
	 * No count check happens here, unlike fromChemFile; predictMondrian later rejects a list whose
	 * size differs from the model's class count.
	 */
	public final void setLabels(List<String> newLabels) throws IllegalArgumentException{
		labels = new ArrayList<>(newLabels);
	}
	
	@Override
    public final JSONObject getProperties() throws IllegalAccessException{
		JSONObject json = super.getProperties();
		json.put("isClassification", true);
		json.put("labels", labels);
		// Relies on the two-label minimum; with fewer labels, get(1) throws
		// IndexOutOfBoundsException.
		json.put("negativeValue", labels.get(0));
		json.put("positiveValue", labels.get(1));
		return json;
	}
	
	/**
	 * Accepted only when this predictor has no labels yet or both label lists are equal. The
	 * other's problem data must pass checkMergeable before anything is changed. The model is then
	 * adopted when this predictor has none, merged when compatible, and otherwise the join fails.
	 * Percentiles are only copied when missing here, so existing values are kept.
	 */
	protected final void join(SignaturesCPClassification other) throws IllegalArgumentException, IllegalAccessException{
		logger.debug("Trying to join in another SignaturesCPClassification model");
		if(other.labels == null || other.labels.isEmpty()){
			throw new IllegalArgumentException("The new model to add is empty");
		} else if(labels == null || labels.isEmpty() || labels.equals(other.labels)) {
			this.getProbInternal().checkMergeable(other.getProbInternal());
			// Labels are replaced before the model step, so they are already updated if the
			// incompatible-model branch below throws.
			labels = new ArrayList<>(other.labels);
			
			if(other.modelimpl == null){
				logger.debug("The other object had no CPClassificationModel set");
			} else {
				if(this.modelimpl == null) {
					logger.debug("Adding CPClassificationModel of class: " + other.modelimpl.getClass());
					this.modelimpl = other.modelimpl;
				} else {
					if(this.modelimpl.isCompatibleWith(other.modelimpl)){
						logger.debug("Merging the CPClassificationModels (of class: " + this.modelimpl.getClass() + ")");
						this.modelimpl.mergeFrom(other.modelimpl);
					} else {
						logger.debug("Could not merge the CPClassificationModels as they were of different classes: " + this.modelimpl.getClass() + " and: " + other.modelimpl.getClass());
						throw new IllegalArgumentException("Could not merge the underlying Prediction algorithms");
					}
				}
			}
			
			// The problem data is joined only after the model step, so an incompatible model
			// leaves the data unmerged.
			super.join(other.getProbInternal());
			
			if(this.lowPercentile == null && other.lowPercentile != null)
			{
				this.lowPercentile = new Double(other.lowPercentile);
			}
			if(this.highPercentile == null && other.highPercentile != null) 
			{
				this.highPercentile = new Double(other.highPercentile);
			}
			
			joinBasicInfo(other);
			return;
		} else {
			logger.debug("The two SiganturesCPClassification objects has different labels: " + this.labels + " and: " + other.labels);
			throw new IllegalArgumentException("The labels in the models does not match");
		} 
	}
	
	/**
	 * Takes labels, problem data and basic info only; modelimpl is left unchanged. When this
	 * predictor's data is null or empty it takes the other's problem as is, otherwise the two are
	 * joined through CpPredictor.
	 */
	protected final void join(LabeledPrecomputedModel other) throws IllegalArgumentException, IllegalAccessException{
		// Only a null label list is rejected here; unlike the classifier join, an empty list
		// passes this check.
		if(other.getLabels() == null){
			throw new IllegalArgumentException("The precomputed model to add has no data");
		} else if(this.labels == null || this.labels.isEmpty() || labels.equals(other.getLabels())) {
			labels = new ArrayList<>(other.getLabels());
			if(this.getProbInternal() == null || this.getProbInternal().isEmpty()){
				this.setProblem(other.getProblem());
			} else {
				super.join(other.getProblem());
			}
			joinBasicInfo(other);
			return;
		} else {
			logger.debug("The two models has different labels: " + this.labels + ", and: " + other.getLabels());
			throw new IllegalArgumentException("The labels in the models does not match");	
		}
	}
	
	@Override
    public final void join(OSGiSaveableModel other) throws IllegalArgumentException, IllegalAccessException{
		// The casts select the typed overloads above; calling join(other) without them would
		// re-enter this method.
		if(other instanceof SignaturesCPClassification){
			join((SignaturesCPClassification)other);
		} else if(other instanceof LabeledPrecomputedModel){
			join((LabeledPrecomputedModel)other);
		} else {
			super.join(other);
		}
	}
	
	@Override
    public final int getNumClasses(){
		// Delegates to the model, so modelimpl must be set; the label list is not consulted.
		return modelimpl.getNumClasses();
	}
	
	@Override
	protected final String getDefaultModelName(){
		return "conformal_classification_predictor";
	}
}

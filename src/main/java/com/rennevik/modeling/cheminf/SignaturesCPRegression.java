/*
 * Wraps a conformal regression model for molecules and uses CpPredictor for the problem data and
 * file loading. Training passes that data to the model. Prediction turns a molecule into sparse
 * features and asks the model for one result per significance level or per distance, and each
 * single-value form wraps its value in a one-element list and returns the first result. join
 * merges with another regression predictor model by model, or adds precomputed regression data to
 * the problem without retraining.
 */
package com.rennevik.modeling.cheminf;

import com.rennevik.modeling.OSGiSaveableModel;
import com.rennevik.modeling.commons.auth.LicenseChecker;
import com.rennevik.modeling.data.Problem;
import com.rennevik.modeling.io.bndTools.LabeledPrecomputedModel;
import com.rennevik.modeling.io.bndTools.PrecomputedRegressionModel;
import com.rennevik.modeling.ml.base.Learner;
import com.rennevik.modeling.ml.cp.CPRegressionModel;
import com.rennevik.modeling.ml.cp.CPRegressionResult;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONObject;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SignaturesCPRegression extends CpPredictor
{
	private static final Logger logger = LoggerFactory.getLogger(SignaturesCPRegression.class);

	/**
	 * May be null; join adopts another predictor's model when it is.
	 */
	private CPRegressionModel modelimpl;

	public <T extends CPRegressionModel> SignaturesCPRegression(T impl) throws IllegalAccessException {
		super();
		LicenseChecker.checkLicense();
		modelimpl = impl;
	}

	/**
	 * The heights are stored on the problem data returned by getProbInternal, not on this object.
	 */
	public <T extends CPRegressionModel> SignaturesCPRegression(T impl, int startHeight, int endHeight) throws IllegalAccessException{
		this(impl);
		getProbInternal().setStartHeight(startHeight);
		getProbInternal().setEndHeight(endHeight);
	}

	@Override
    public final Learner getPredictionModel(){
		return modelimpl;
	}

	public final CPRegressionModel getModelImpl(){
		return modelimpl;
	}

	public final void setModelImpl(CPRegressionModel impl){
		modelimpl = impl;
	}
	
	/**
	 * Both load overrides only delegate to CpPredictor; unlike the classifier, regression loads
	 * take no labels.
	 */
	@Override
	public final void fromChemFile(URI uri, String endpoint) throws IllegalArgumentException, IOException, IllegalAccessException {
		super.fromChemFile(uri, endpoint);
	}
	
	@Override
	public final void fromChemFile(URI uri, String endpoint, Problem.RecordType recordAlgorithm)
			throws IllegalArgumentException, IOException, IllegalAccessException {
		super.fromChemFile(uri, endpoint, recordAlgorithm);
	}

	@Override
    public final void train() throws IllegalArgumentException, IllegalAccessException
	{
		modelimpl.train(getProbInternal());
	}

	/**
	 * Example: significance 0.2 becomes the list [0.2], and the first of the returned results is
	 * given back.
	 */
	public final CPRegressionResult predict(IAtomContainer molecule, double significance) throws CDKException, IllegalAccessException{
		return predict(molecule, Arrays.asList(significance)).get(0);
	}

	public final List<CPRegressionResult> predict(IAtomContainer molecule, List<Double> significance) throws CDKException, IllegalAccessException {
		return modelimpl.predict(moleculeToSparseFeatures(molecule), significance);
	}

	/**
	 * Same pattern as predict: one distance goes in, and the first result of predictDistances
	 * comes out.
	 */
	public final CPRegressionResult predictDistance(IAtomContainer molecule, double distance) throws IllegalAccessException, CDKException {
		return predictDistances(molecule, Arrays.asList(distance)).get(0);
	}
	
	public final List<CPRegressionResult> predictDistances(IAtomContainer molecule, List<Double> distances) throws CDKException, IllegalAccessException {
		return modelimpl.predictDistances(moleculeToSparseFeatures(molecule), distances);
	}
	
	@Override
    public final JSONObject getProperties() throws IllegalAccessException{
		JSONObject json = super.getProperties();
		json.put("isClassification", false);
		return json;
	}

	/**
	 * There is no label check here, unlike the classifier join. checkMergeable on the problem data
	 * runs first and throws before either model is touched. The model is adopted when this one has
	 * none, merged when compatible, and otherwise the join fails before the data is merged.
	 * Percentiles already set here are kept, and missing ones are copied from the other.
	 */
	protected final void join(SignaturesCPRegression other) throws IllegalArgumentException, IllegalAccessException {
		logger.debug("Trying to join in another SignaturesCPRegression model");
		getProbInternal().checkMergeable(other.getProbInternal());

		if(other.modelimpl == null){
			logger.debug("The other object had no CPRegressionModel set");
		} else {
			if(modelimpl == null){
				logger.debug("Adding CPRegressionModel of class: " + other.modelimpl.getClass());
				modelimpl = other.modelimpl;
			} else {
				if(modelimpl.isCompatibleWith(other.modelimpl)){
					logger.debug("Merging the CPRegressionModels (of class: " + modelimpl.getClass() + ")");
					modelimpl.mergeFrom(other.modelimpl);
				} else {
					logger.debug("Could not merge the CPRegressionModels as they were of different classes: " + modelimpl.getClass() + " and: " + other.modelimpl.getClass());
					throw new IllegalArgumentException("Could not merge the underlying Prediction algorithms");
				}
			}
		}

		super.join(other.getProbInternal());

		if(lowPercentile == null && other.lowPercentile != null)
		{
			lowPercentile = new Double(other.lowPercentile);
		}
		if(highPercentile == null && other.highPercentile != null) 
		{
			highPercentile = new Double(other.highPercentile);
		}
		joinBasicInfo(other);
		return;
	}

	@Override
    public final void join(OSGiSaveableModel other) throws IllegalArgumentException, IllegalAccessException{
		// The LabeledPrecomputedModel check comes before the PrecomputedRegressionModel one. An
		// object matching the first type is handed whole to CpPredictor.join, while the second
		// type only contributes its problem data, so an object of both types takes the first path.
		if(other instanceof SignaturesCPRegression){
			join((SignaturesCPRegression)other);
		} else if(other instanceof LabeledPrecomputedModel) {
			super.join(other);
		} else if(other instanceof PrecomputedRegressionModel){
			super.join(((PrecomputedRegressionModel)other).getProblem());
			// Joining data does not retrain: a trained model keeps predicting from its earlier
			// training until train is called again.
			if(modelimpl != null && modelimpl.isTrained()){
				logger.info("Note that this predictor already have trained models, for the newly added precomputed data to have effect you will have to re-train");
			}
		} else {
			super.join(other);
		}
	}
	
	@Override
	protected final String getDefaultModelName(){
		return "conformal_regression_predictor";
	}
}

package com.rennevik.modeling.acp;

import com.rennevik.modeling.ISeedGenerator;
import com.rennevik.modeling.data.ISparseFeature;
import com.rennevik.modeling.icp.AbstractIcpRegressor;
import com.rennevik.modeling.nonconf.INonconfMeasureRegression;

import java.util.List;

public interface IACPRegression extends IACPModel {

	/**
	 * Predicts the observation for the given alpha values.
	 * <br/><br/>
	 * <b>Inputs:</b><br/>
	 * x: input vector for which a prediction is requested.<br/>
	 * alphas: the alpha values for prediction.<br/>
	 */
	public List<ACPRegressionResult> predict(ISparseFeature x[],List<Double> alphas) throws IllegalAccessException;
	/**
	 * Takes the same inputs as predict and returns one result per alpha.
	 */
	public List<ACPRegressionResult> predictDistances(ISparseFeature x[],List<Double> alphas) throws IllegalAccessException;


	/**
	 * These are the per-split ICP regressors whose outputs are combined.
	 */
	List<AbstractIcpRegressor> getModels();
	void setModels(List<AbstractIcpRegressor> models);

	/**
	 * Only a regression nonconformity measure is accepted here.
	 */
	public void setNonconfMeasure(INonconfMeasureRegression nonconformityMeasure);
	public INonconfMeasureRegression getNonconfMeasure();
	
	/**
	 * The seed generator sets the randomness of how the data is split.
	 */
	public void setSeedGenerator(ISeedGenerator seedGenerator);
}

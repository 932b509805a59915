/*
 * Declares the classification side of ACP: batch prediction over sparse feature vectors, the class
 * count, the list of ICP models held by the predictor, and setters for the classification
 * nonconformity measure and the seed generator.
 */
package com.rennevik.modeling.acp;

import com.rennevik.modeling.Classification;
import com.rennevik.modeling.ISeedGenerator;
import com.rennevik.modeling.data.ISparseFeature;
import com.rennevik.modeling.icp.AbstractIcpModel;
import com.rennevik.modeling.nonconf.INonconfMeasureClassification;

import java.util.List;

/**
 * Classification ACP
 * 
 */
public interface IACPClassification extends IACPModel,Classification {

	/**
	 * Returns the prediction output for the observation.
	 */
	public double[] predict(ISparseFeature x[]) throws IllegalAccessException;
	public int getNumClasses();


	/**
	 * The model list can be read or replaced as a whole through this getter and setter pair.
	 */
	List<AbstractIcpModel> getModels();
	void setModels(List<AbstractIcpModel> models);

	public void setNonconfMeasure(INonconfMeasureClassification nonconformityMeasure);
	public INonconfMeasureClassification getNonconfMeasure();
	
	
	public void setSeedGenerator(ISeedGenerator seedGenerator);
}

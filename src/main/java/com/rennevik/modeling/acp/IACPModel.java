/*
 * Sets out the lifecycle shared by ACP models on top of ChemRegressionModel. A strategy, ACP or
 * CCP, is chosen, and the model is trained through trainACP or trainCCP. It is then used for
 * prediction, gradients and cross-validation, and it can be written to or loaded from a directory,
 * optionally with an encryption spec. isTrained reports the training state, and the observation
 * count is held through its own getter and setter.
 */
package com.rennevik.modeling.acp;

import com.rennevik.modeling.CVResult;
import com.rennevik.modeling.ChemRegressionModel;
import com.rennevik.modeling.DataSource;
import com.rennevik.modeling.GradientResult;
import com.rennevik.modeling.data.ISparseFeature;
import com.rennevik.modeling.data.Problem;
import com.rennevik.modeling.encryption.IEncryptionSpec;
import com.rennevik.modeling.icp.IICPModel;

import java.io.File;
import java.io.IOException;

public interface IACPModel extends ChemRegressionModel {
	
	/**
	 * The two strategy values pair with the two training entry points, trainACP and trainCCP.
	 */
	public enum ACP_STRATEGY {ACP,CCP};
	
	public IICPModel getICPImplementation();

	public void setLogTrainingInfo(boolean b);

	public boolean isTrained();
	
	public ACP_STRATEGY getStrategy();
	public void setStrategy(ACP_STRATEGY strategy);
	
	/**
	 * Trains an aggregated conformal predictor on the given problem.
	 */
	public void trainACP(Problem problem, double thereshold,int aggrInducedMinObs) throws IllegalAccessException;

	/**
	 * Trains a CCP on the given training set.
	 */
	public void trainCCP(Problem trainingSet, int aggrInducedMinObs) throws IllegalAccessException;

	/**
	 * Cross-validates on the given problem and returns the result.
	 */
	public CVResult crossValidate(Problem problem,int partCount,int betweenPartGapCount,double diffThreshold,double minFilter)
			throws IllegalAccessException;
	
	public GradientResult calculateGradient(ISparseFeature[] sparseFeatures) throws IllegalAccessException;
	/**
	 * Overload of calculateGradient that also takes an alpha; the other form takes only the
	 * features.
	 */
	public GradientResult calculateGradient(ISparseFeature[] sparseFeatures,double alpha) throws IllegalAccessException;
	

	/**
	 * Write the trained models to files.
	 */
	public void writeModelFiles(File dir, boolean appendToOldModels) throws IOException, IllegalAccessException;

	public void writeModelFilesEncrypted(File dir,IEncryptionSpec encryptionSpec) throws IOException, IllegalAccessException;

	/**
	 * Loads models from files.
	 */
	public void loadModelFiles(File dir,int maxModelCount,IEncryptionSpec encryptionSpec) throws IOException, IllegalAccessException, IllegalArgumentException;

	/**
	 * Loads from a DataSource and a save directory path, capping the number of models at
	 * maxModelCount as loadModelFiles does.
	 */
	public void loadModel(DataSource dataSource, int maxModelCount, String modelSaveDirPath, IEncryptionSpec encryptionSpec) throws IOException, IllegalAccessException, IllegalArgumentException;

	/**
	 * The observation count is stored on the model and set through the setter below.
	 */
	int getNumObservations();
	void setNumObservations(int numObservations);

}

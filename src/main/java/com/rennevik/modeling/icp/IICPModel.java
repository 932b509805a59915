/*
 * Declares the contract of an inductive conformal prediction model. A model can be saved in plain,
 * compressed or encrypted form, and loaded from files or through a data source with a base path.
 * It trains on an ICPDataset, computes gradients for a sparse feature vector, and reports its
 * properties, info text and observation count.
 */
package com.rennevik.modeling.icp;

import com.rennevik.modeling.DataSource;
import com.rennevik.modeling.GradientResult;
import com.rennevik.modeling.ICPDataset;
import com.rennevik.modeling.data.ISparseFeature;
import com.rennevik.modeling.encryption.IEncryptionSpec;

import java.io.IOException;

import org.json.simple.JSONObject;

/**
 * Interface of an "Inductive Conformal Prediction" model.
 * 
 */
public interface IICPModel {
	public void save(String filename) throws IOException, IllegalAccessException;

	/*
	 * Save a model in compressed form
	 */
	public void saveCompressed(String path) throws IOException,
			IllegalAccessException;

	public void saveEncrypted(String path, IEncryptionSpec encryptionSpec)
			throws IOException, IllegalAccessException;

	public void fromFiles(String modelFile, IEncryptionSpec encryptionSpec)
			throws IOException, IllegalAccessException;

	public void fromJarFile(DataSource dataSource, String basePath, IEncryptionSpec encryptionSpec)
			throws IOException, IllegalAccessException;

	public void train(ICPDataset dataset);

	/**
	 * There are two gradient overloads; this one also receives a dot value alongside the features.
	 */
	public GradientResult calculateGradient(ISparseFeature[] features,
			double dot);

	public GradientResult calculateGradient(ISparseFeature[] features);

	public JSONObject getProperties();

	public String getICPInfo();

	public int getNumObservations();

	public void setNumObservations(int numObservations);

}

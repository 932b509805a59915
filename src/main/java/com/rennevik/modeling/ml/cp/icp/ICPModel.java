/*
 * Declares the contract for an inductive conformal prediction model that can be trained on a
 * DataSplit and can report gradient results for sparse feature vectors. Implementations can
 * persist themselves in plain, compressed or encrypted form and reload from files or a DataSource.
 * They also expose their settings as JSON and carry an observation count.
 */
package com.rennevik.modeling.ml.cp.icp;

import com.rennevik.modeling.ModelProperties;
import com.rennevik.modeling.commons.auth.InvalidLicenseException;
import com.rennevik.modeling.data.SparseFeature;
import com.rennevik.modeling.encryption.EncryptionSpecification;
import com.rennevik.modeling.io.DataSource;
import com.rennevik.modeling.ml.GradientResult;
import com.rennevik.modeling.ml.splits.DataSplit;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.List;

import org.json.simple.JSONObject;

public abstract interface ICPModel extends ModelProperties
{
	public abstract void save(String paramString)
		throws IOException, IllegalAccessException, InvalidLicenseException;

	public abstract void saveCompressed(String paramString)
		throws IOException, IllegalAccessException, InvalidLicenseException;

	public abstract void saveEncrypted(String paramString, EncryptionSpecification encSpec)
		throws IOException, IllegalArgumentException, IllegalAccessException, InvalidLicenseException, InvalidKeyException;

	/**
	 * Takes a path together with an EncryptionSpecification, the same type that saveEncrypted
	 * accepts.
	 */
	public abstract void fromFiles(String paramString, EncryptionSpecification encSpec)
		throws IOException, IllegalArgumentException, InvalidKeyException;

	public abstract void fromDataSource(DataSource ds, String icpInfo, EncryptionSpecification encSpec)
		throws IOException, InvalidKeyException;

	public abstract void train(DataSplit dataSplit);

	public abstract boolean isTrained();

	/**
	 * Computes a gradient for the example's sparse features together with the value yi. The
	 * overload below takes the features alone.
	 */
	public abstract GradientResult calculateGradient(List<SparseFeature> fv, double yi)
		throws InvalidLicenseException, IllegalAccessException;

	public abstract GradientResult calculateGradient(List<SparseFeature> fv)
		throws InvalidLicenseException, IllegalAccessException;

	/**
	 * Narrows the ModelProperties contract so that the result is a JSONObject.
	 */
	@Override
	public abstract JSONObject getProperties();

	public abstract String getICPInfo();

	/**
	 * Declared as a get and set pair so the count can be restored onto a model after it is built.
	 */
	public abstract int getNumObservations();

	public abstract void setNumObservations(int paramInt);
}

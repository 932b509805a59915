package com.rennevik.modeling.sparsepredictor.api;

import com.rennevik.modeling.commons.auth.InvalidLicenseException;
import com.rennevik.modeling.data.SparseFeature;
import com.rennevik.modeling.ml.CVResult;
import com.rennevik.modeling.sparsepredictor.api.javadoc.SparsePredictorMethods;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.InvalidKeyException;
import java.util.List;

/**
 * A CP-type of sparse representation based predictor.
 * <p>
 * This predictor can be used in case of classification problems.
 * </p>
 * 
 */
public interface SparsePredictorCPClassification
		extends SparsePredictorMethods.IClassification_methods, SparsePredictorMethods.IGeneral_methods,
		SparsePredictorMethods.IModel_methods, SparsePredictorMethods.ITrainACP_method {

	/**
	 * Train the model to make predictions, previously need to set the
	 * {@link Problem} or a dataset list.
	 * 
	 * @see #setProblem(Problem)
	 * @see #loadSparseRecords(InputStream)
	 * @throws IllegalAccessException If the current license not allows this method to be called.
	 * @throws IllegalArgumentException If the internal {@link Problem} is not setup correctly
	 */
	@Override
	public void train() throws IllegalAccessException, IllegalArgumentException;

	/**
	 * Make a Mondrian classification of the given features.
	 * 
	 * @param features    a set of input features (no label)
	 * @return an array, for each class, of the P-values
	 * @throws IllegalAccessException If the current license not allows this method to be called.
	 */
	@Override
	public double[] predictMondrian(List<SparseFeature> features) throws IllegalAccessException;

	/**
	 * Add the provided model <code>on top</code> of the current.
	 * 
	 * @param modelStream a suitable model stream
	 * @throws IOException               If the stream source is not readable
	 * @throws IllegalArgumentException  if the stream is not a valid model
	 * @throws IllegalAccessException    If the current license not allows this
	 *                                   method to be called.
	 * @throws InvalidKeyException       if the current predictor is encrypted but
	 *                                   the supplied input stream is not
	 */
	@Override
	void addModel(InputStream modelStream)
			throws IOException, IllegalAccessException, InvalidKeyException, IllegalArgumentException;

	/**
	 * Add the model found at the given URI <code>on top</code> of the current.
	 * 
	 * @param url a url or a path to a suitable model resource (file:// if local)
	 * @throws IOException               If the stream source is not readable
	 * @throws IllegalArgumentException  if the resource is not a valid model
	 * @throws IllegalAccessException    If the current license not allows this
	 *                                   method to be called.
	 * @throws InvalidKeyException       if the current predictor is encrypted but
	 *                                   the supplied input stream is not
	 */
	@Override
	void addModel(URI url) throws IOException, IllegalAccessException, InvalidKeyException, IllegalArgumentException;

	/**
	 * The flag is named compressed here, while the implementing classes document it as encrypt.
	 * Its meaning comes from the implementation, not from this name.
	 */
	@Override
	void saveModel(OutputStream outputStream, boolean compressed) throws IOException, IllegalAccessException;

	/**
	 * Same flag-name difference as the stream overload. This is only the parameter name; the
	 * signature matches the implementation.
	 */
	@Override
	void saveModel(File modelFile, boolean compressed) throws IOException, IllegalAccessException;

	/**
	 * Save the model on given outputstream, if the current licence allows
	 * encryption this method encrypt the model using a specific key (provided
	 * by the current license).
	 * 
	 * @param outputStream streaming target
	 * @throws IOException            the outputstream is not writable
	 * @throws IllegalAccessException If the current license not allows this method to be called or not allow encryption.
	 * @throws InvalidKeyException    if the license key is not valid
	 * @throws InvalidLicenseException if expired or invalid
	 */
	@Override
	void saveModelEncrypted(OutputStream outputStream)
			throws IOException, IllegalAccessException, InvalidKeyException, InvalidLicenseException;

	/**
	 * Save the model on given file, if the current licence allows encryption this
	 * method encrypt the model using a specific key (provided by the current
	 * license).
	 * 
	 * @param modelFile The file where the model will be saved
	 * @throws IOException            the file is not writable
	 * @throws IllegalAccessException If the current license not allows this method to be called or not allow encryption.
	 * @throws InvalidKeyException    if the license key is not valid
	 * @throws InvalidLicenseException if expired or invalid
	 */
	@Override
	void saveModelEncrypted(File modelFile)
			throws IOException, IllegalAccessException, InvalidKeyException, InvalidLicenseException;

	/**
	 * Start the cross validation procedure
	 *
	 * @param folds    the number of partitions of the dataset
	 * @param repeats  the number of consecutive validations
	 * @param testSize the size of the test set
	 * @param confidenceLevel the confidence level
	 * @return a {@link CVResult} instance containing all result summary
	 * @throws IllegalAccessException   If the current license not allows this
	 *                                  method to be called.
	 * @throws IllegalArgumentException if testSize is invalid
	 */
	@Override
	CVResult crossValidate(int folds, int repeats, double testSize, double confidenceLevel) throws IllegalAccessException, IllegalArgumentException;

	/**
	 * Load dataset records from the provided input stream.
	 * 
	 * @param csvStream a stream of suitable column formatted records
	 * @throws IOException            If the stream cannot be read
	 * @throws IllegalAccessException If the current license not allows this method to be called.
	 * @see #setProblem(Problem)
	 */
	@Override
	void loadSparseRecords(InputStream csvStream) throws IOException, IllegalAccessException;
}

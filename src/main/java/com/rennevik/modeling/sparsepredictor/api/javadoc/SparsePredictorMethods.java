package com.rennevik.modeling.sparsepredictor.api.javadoc;

import com.rennevik.modeling.commons.auth.InvalidLicenseException;
import com.rennevik.modeling.data.Problem;
import com.rennevik.modeling.data.SparseFeature;
import com.rennevik.modeling.ml.CVResult;
import com.rennevik.modeling.ml.cp.CPRegressionResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.InvalidKeyException;
import java.util.List;

/**
 * A container that groups the predictor contract into small capability interfaces. The
 * classification and regression APIs each combine the subset they need.
 */
public interface SparsePredictorMethods {


	/**
	 * Data and problem setup shared by both classification and regression predictors. In the
	 * licensed implementation, loadSparseRecords needs basic access and the Problem accessors need
	 * full access.
	 */
	public interface IGeneral_methods {
		/**
		 * Load dataset records from the provided input stream.
		 *
		 * @param csvStream a stream of suitable column formatted records
		 *
		 * @throws IOException            If the stream cannot be read
		 * @throws IllegalAccessException If the current license not allows this method to be called.
		 * @see #setProblem(Problem)
		 */
		void loadSparseRecords(InputStream csvStream) throws IOException, IllegalAccessException;

		/**
		 * The problem definition.
		 * <p>
		 * This generic method is intended to return the {@link Problem} object related
		 * to current predictor.
		 *
		 * @return the internal Problem instance.
		 * @throws IllegalAccessException If the current license not allows this method to be called.
		 */
		Problem getProblem() throws IllegalAccessException;

		/**
		 * Problem definition.
		 * <p>
		 * This generic method is intended to setup the {@link Problem} object related to this
		 * predictor.
		 *
		 * @param p a valid Problem instance
		 * @throws IllegalArgumentException If the input problem is not valid
		 * @throws IllegalAccessException   If the current license not allows this
		 *                                  method to be called.
		 */
		void setProblem(Problem p) throws IllegalArgumentException, IllegalAccessException;


	}

	/**
	 * Only the classification API extends this. The returned array holds one p-value per class, in
	 * the class order of the model.
	 */
	public interface IClassification_methods {
		/**
		 * Make a Mondrian classification of the given features.
		 *
		 * @param features a set of input features (no label)
		 * @return an array, for each class, of the P-values
		 * @throws IllegalAccessException If the current license not allows this method to be called.
		 */
		double[] predictMondrian(List<SparseFeature> features) throws IllegalAccessException;
	}

	/**
	 * Model I/O and evaluation. In the licensed implementation, loading and cross-validation need
	 * basic access, while saving needs full access. The encrypted save variants also need a
	 * license that supports encryption and provides the key.
	 */
	public interface IModel_methods {

		/**
		 * Add the provided model on top of the current.
		 *
		 * @param modelStream a suitable model stream
		 * @throws IOException              If the stream source is not readable
		 * @throws IllegalArgumentException if the stream is not a valid model
		 * @throws IllegalAccessException   If the current license not allows this method to be called.
		 * @throws InvalidKeyException      if the current predictor is encrypted but the supplied input stream is not
		 */
		void addModel(InputStream modelStream) throws IOException, IllegalAccessException, IllegalArgumentException,
				InvalidKeyException;

		/**
		 * Add the model found at the given URI on top of the current.
		 *
		 * @param url a url (HTTP or File, like file:///C:/path/to/model)
		 * @throws IOException              If the stream source is not readable
		 * @throws IllegalArgumentException if the resource is not a valid model
		 * @throws IllegalAccessException   If the current license not allows this
		 *                                  method to be called.
		 * @throws InvalidKeyException      if the current predictor is encrypted but
		 *                                  the supplied input stream is not
		 */
		void addModel(URI url) throws IOException, IllegalAccessException, IllegalArgumentException, InvalidKeyException;

		/**
		 * Start cross-validation using, as training set, the problem added previously.
		 *
		 * @param folds              the number of partitions of the dataset
		 * @param repeats            the number of consecutive cross validation procedures
		 * @param testSize           the size of the test set
		 * @param confidenceLevel    the confidence level of the ACP prediction
		 * @return a {@link CVResult} instance, which contains all the information related to the cross-validation experiment.
		 * @throws IllegalAccessException   If the current license not allows this
		 *                                  method to be called.
		 * @throws IllegalArgumentException if testSize is invalid
		 */
		CVResult crossValidate(int folds, int repeats, double testSize, double confidenceLevel) throws IllegalAccessException, IllegalArgumentException;

		/**
		 * Save the model on the given outputstream. User can use such stream for saving on
		 * local disk, but also for store on network resource.
		 *
		 * @param outputStream streaming target
		 * @throws IOException            If an I/O error has occurred or if
		 *                                serialization operation failed
		 * @throws IllegalAccessException If the current license not allows this
		 *                                method to be called.
		 */
		void saveModel(OutputStream outputStream, boolean encrypt) throws IOException, IllegalAccessException;

		/**
		 * Save the model on the given file.
		 *
		 * @param modelFile The file where the model will be saved
		 * @throws IOException            If an I/O error has occurred or if
		 *                                serialization operation failed
		 * @throws IllegalAccessException If the current license not allows this method to be called.
		 */

		void saveModel(File modelFile, boolean encrypt) throws IOException, IllegalAccessException;

		/**
		 * Save the model on given outputstream, if the current licence allows
		 * encryption this method encrypt the model using a specific key (provided
		 * by the current license).
		 *
		 * @param outputStream streaming target
		 * @throws IOException              the outputstream is not writable
		 * @throws IllegalAccessException   If the current license not allows this
		 *                                  method to be called or not allow
		 *                                  encryption.
		 * @throws InvalidKeyException      if the license key is not valid
		 * @throws InvalidLicenseException  if license is invalid or expired
		 */
		void saveModelEncrypted(OutputStream outputStream)
				throws IOException, IllegalAccessException, InvalidKeyException, InvalidLicenseException;

		/**
		 * Save the model on given file, if the current licence allows encryption this
		 * method encrypt the model using a specific key (provided by the current
		 * license).
		 *
		 * @param modelFile The file where the model will be saved
		 * @throws IOException              the file is not writable
		 * @throws IllegalAccessException   If the current license not allows this
		 *                                  method to be called or not allow
		 *                                  encryption.
		 * @throws InvalidKeyException      if the license key is not valid
		 * @throws InvalidLicenseException if license is invalid or expired
		 */
		void saveModelEncrypted(File modelFile)
				throws IOException, IllegalAccessException, InvalidKeyException, InvalidLicenseException;

	}

	/**
	 * Only the regression API extends this. valueRatios sets the intervals that the predictor
	 * computes for each sample.
	 */
	public interface IRegression_methods {
		/**
		 * Perform a prediction of a continuous value for a list of samples.
		 *
		 * @param sparseFeaturesList a List of samples
		 * @param valueRatios the ratios that determine the predicted <code>interval values</code> for each sample
		 * @return a List of {@link CPRegressionResult}
		 * @throws IllegalAccessException   If the current license not allows this
		 *                                  method to be called.
		 */
		List<CPRegressionResult> predict(List<SparseFeature> sparseFeaturesList,
										 List<Double> valueRatios) throws IllegalAccessException;

		/**
		 * Perform a prediction of a continuous value for a list of samples, get
		 * distances.
		 *
		 * @param sparseFeaturesList a List of samples
		 * @param valueRatios the ratios that determine the predicted <code>interval values</code> for each sample
		 * @return a List of {@link CPRegressionResult}
		 * @throws IllegalAccessException   If the current license not allows this
		 *                                  method to be called.
		 */
		List<CPRegressionResult> predictDistances(List<SparseFeature> sparseFeaturesList,
												  List<Double> valueRatios) throws IllegalAccessException;

	}

	/**
	 * Kept separate so that both APIs can redeclare train with their own documentation. In the
	 * licensed implementation, training needs full access.
	 */
	public interface ITrainACP_method {
		/**
		 * Train the model on the currently available data.
		 *
		 * @throws IllegalArgumentException If the data or the problem is not valid.
		 * @throws IllegalAccessException   If the current license not allows this
		 *                                  method to be called.
		 */
		void train() throws IllegalAccessException, IllegalArgumentException;
	}
}

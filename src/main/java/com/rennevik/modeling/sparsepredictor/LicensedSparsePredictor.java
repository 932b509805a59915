package com.rennevik.modeling.sparsepredictor;

import com.rennevik.modeling.commons.auth.InvalidLicenseException;
import com.rennevik.modeling.commons.auth.License;
import com.rennevik.modeling.data.Problem;
import com.rennevik.modeling.data.SparseFeature;
import com.rennevik.modeling.ml.CVResult;
import com.rennevik.modeling.ml.cp.CPRegressionResult;
import com.rennevik.modeling.ml.cp.acp.ACPClassification;
import com.rennevik.modeling.ml.cp.acp.ACPRegression;
import com.rennevik.modeling.ml.cp.tcp.TCPModel;
import com.rennevik.modeling.sparsepredictor.api.SparsePredictorCPClassification;
import com.rennevik.modeling.sparsepredictor.api.SparsePredictorCPRegression;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.InvalidKeyException;
import java.util.List;

/**
 * A subclass of
 * {@link com.rennevik.modeling.sparsepredictor.SparseModelPredictor
 * SparseModelPredictor} which guards its methods with checks on the current
 * license. An instance of {@link com.rennevik.modeling.commons.auth.License
 * License} must be successfully provided in order to call these methods of
 * {@link com.rennevik.modeling.sparsepredictor.SparseModelPredictor
 * SparseModelPredictor} class.
 */
public final class LicensedSparsePredictor extends SparseModelPredictor
		implements SparsePredictorCPClassification, SparsePredictorCPRegression {

	/**
	 * Every public operation consults this License on each call, so access is re-evaluated per
	 * call and not fixed at construction. The field is never null-checked; a null License makes
	 * every guarded method throw NullPointerException.
	 */
	private License licenseChecker;

	/**
	 * Create a license-checked predictor
	 * 
	 * @param settings       the predictor settings
	 * @param cpModel        a valid ACPClassification for this predictor
	 * @param licenseChecker an instance of License
	 */
	public LicensedSparsePredictor(SparsePredictor.PredictorType settings, ACPClassification cpModel, License licenseChecker) {
		// The license is stored only after the base class is built. Anything the superclass
		// constructor does therefore runs without a license check.
		super(settings, cpModel);
		this.licenseChecker = licenseChecker;
	}

	/**
	 * Create a license-checked predictor
	 * 
	 * @param settings       the predictor settings
	 * @param cpModel        a valid ACPRegression for this predictor
	 * @param licenseChecker an instance of License
	 */
	public LicensedSparsePredictor(SparsePredictor.PredictorType settings, ACPRegression cpModel, License licenseChecker) {
		// Same pattern as the classification constructor. The license is assigned after the base
		// predictor is set up from the ACPRegression model.
		super(settings, cpModel);
		this.licenseChecker = licenseChecker;
	}

	/**
	 * Create a license-checked predictor
	 * 
	 * @param settings       the predictor settings
	 * @param cpModel        a valid TCPModel for this predictor
	 * @param licenseChecker an instance of License
	 */
	public LicensedSparsePredictor(SparsePredictor.PredictorType settings, TCPModel cpModel, License licenseChecker) {
		// Same pattern for a TCPModel. The license check applies only to later method calls, not
		// to construction.
		super(settings, cpModel);
		this.licenseChecker = licenseChecker;
	}

	/**
	 * Create a license-checked predictor from an already instantiated
	 * SparseModelPredictor
	 * 
	 * @param baseModel      the predictor
	 * @param licenseChecker an instance of License
	 */
	public LicensedSparsePredictor(SparseModelPredictor baseModel, License licenseChecker) {
		// Wraps an existing predictor through the superclass copy constructor. The license is then
		// attached to the new instance only, so the base model stays usable without checks.
		super(baseModel);
		this.licenseChecker = licenseChecker;
	}

	/**
	 * Load dataset records from the provided input stream.
	 * 
	 * @param csvStream a stream of suitable column formatted records
	 * @throws IOException If the stream cannot be read
	 * @throws IllegalAccessException If the current license not allows this method to be called.
	 */
	@Override
	public final void loadSparseRecords(InputStream csvStream) throws IOException, IllegalAccessException {
		// Loading records needs only basic access. Preparing the problem directly through
		// getProblem/setProblem needs full access.
		if (this.licenseChecker.hasBasicAccess()) {
			super.loadSparseRecords(csvStream);
		} else {
			throw new IllegalAccessException("Not authorized");
		}
	}

	/**
	 * The problem definition.
	 * <p>
	 * This generic method is intended to return the {@link Problem} object related
	 * to current predictor.
	 * 
	 * @return the internal Problem instance.
	 * @throws IllegalAccessException If the current license not allows this method to be called.
	 */
	@Override
	public final Problem getProblem() throws IllegalAccessException {
		// Reading the Problem needs full access, which is stricter than the basic access that
		// prediction needs.
		if (this.licenseChecker.hasFullAccess()) {
			return super.getProblem();
		} else {
			throw new IllegalAccessException("Not authorized");
		}
	}

	/**
	 * Problem definition.
	 * <p>
	 * This generic method is intended to setup the {@link Problem} object related to this
	 * predictor.
	 * 
	 * @param p a valid Problem instance
	 * @throws IllegalArgumentException If the input problem is not valid
	 * @throws IllegalAccessException If the current license not allows this method to be called.
	 */
	@Override
	public final void setProblem(Problem p) throws IllegalArgumentException, IllegalAccessException {
		// Replacing the Problem needs full access. The license is checked before the problem is
		// validated, so an unlicensed caller gets IllegalAccessException even for an invalid
		// problem.
		if (this.licenseChecker.hasFullAccess()) {
			super.setProblem(p);
		} else {
			throw new IllegalAccessException("Not authorized");
		}
	}

	/**
	 * Train the model to make predictions, previously need to set the
	 * {@link Problem} or a dataset list.
	 * 
	 * @see #setProblem(Problem)
	 * @see #loadSparseRecords(InputStream)
	 * @throws IllegalAccessException If the current license not allows this method to be called.
	 */
	@Override
	public final void train() throws IllegalAccessException {
		// Training needs full access. A license with only basic access can predict with a loaded
		// model but can never build one.
		if (this.licenseChecker.hasFullAccess()) {
			super.train();
		} else {
			throw new IllegalAccessException("Not authorized");
		}
	}

	/**
	 * Make a Mondrian classification of the given features.
	 * 
	 * @param sparseFeatures a set of input features (no label)
	 * @return an array, for each class, of the P-values
	 * @throws IllegalAccessException If the current license not allows this method to be called.
	 */
	@Override
	public final double[] predictMondrian(List<SparseFeature> sparseFeatures) throws IllegalAccessException {
		// Prediction needs only basic access, so a basic license can use a model trained
		// elsewhere.
		if (this.licenseChecker.hasBasicAccess()) {
			return super.predictMondrian(sparseFeatures);
		} else {
			throw new IllegalAccessException("Not authorized");
		}
	}

	/**
	 * Perform a prediction of a continuous value for a list of samples.
	 * 
	 * @param sparseFeatures a List of samples instances
	 * @param valueRatios the ratios that determine the predicted <code>confidence interval</code>
	 * @return a List of {@link CPRegressionResult}
	 * @throws IllegalAccessException If the current license not allows this method to be called.
	 */
	@Override
	public final List<CPRegressionResult> predict(List<SparseFeature> sparseFeatures, List<Double> valueRatios)
			throws IllegalAccessException {
		// Basic access is enough for regression interval prediction; valueRatios is passed to the
		// base class unchanged.
		if (this.licenseChecker.hasBasicAccess()) {
			return super.predict(sparseFeatures, valueRatios);
		} else {
			throw new IllegalAccessException("Not authorized");
		}
	}
	
	/**
	 * Perform a prediction of a continuous value for a list of samples, get
	 * distances.
	 * 
	 * @param sparseFeatures a List of samples instances
	 * @param valueRatios the ratios that determine the predicted <code>interval values</code> for each sample
	 * @return a List of {@link CPRegressionResult}
	 * @throws IllegalAccessException If the current license not allows this method to be called.
	 */
	@Override
	public final List<CPRegressionResult> predictDistances(List<SparseFeature> sparseFeatures, List<Double> valueRatios)
			throws IllegalAccessException {
		// Same gate as predict: distance predictions need only basic access.
		if (this.licenseChecker.hasBasicAccess()) {
			return super.predictDistances(sparseFeatures, valueRatios);
		} else {
			throw new IllegalAccessException("Not authorized");
		}
	}
	
	

	/**
	 * Start the cross validation procedure
	 *
	 * @param folds    the number of partitions of the dataset
	 * @param repeats  the number of consecutive validations
	 * @param testSize the size of the test set
	 * @param significance the value of significance level to calculate accuracy
	 * @return a {@link CVResult} instance containing all result summary
	 * @throws IllegalAccessException If the current license not allows this method to be called.
	 * @throws IllegalArgumentException if testSize is invalid
	 */
	@Override
	public final CVResult crossValidate(int folds, int repeats, double testSize, double significance)
			throws IllegalAccessException, IllegalArgumentException {
		// Cross-validation needs only basic access, unlike train, even though it trains models
		// internally.
		if (this.licenseChecker.hasBasicAccess()) {
			return super.crossValidate(folds, repeats, testSize, significance);
		} else {
			throw new IllegalAccessException("Not authorized");
		}
	}

	/**
	 * Add the provided model <code>on top</code> of the current. If the license
	 * supports encryption, the license key is used to read the model.
	 * 
	 * @param modelStream a suitable model stream
	 * @throws IOException               If the stream source is not readable
	 * @throws IllegalArgumentException  if the stream is not a valid model
	 * @throws IllegalAccessException If the current license not allows this method to be called.
	 * @throws InvalidKeyException if the current predictor is encrypted but the supplied input stream is not
	 */
	@Override
	public final void addModel(InputStream modelStream)
			throws IOException, IllegalAccessException, InvalidKeyException, IllegalArgumentException {
		// The order of these branches matters. The encryption branch must be tested first, because
		// the plain basic-access branch would also match an encrypting license and load the model
		// with no key.
		if (this.licenseChecker.hasBasicAccess() && this.licenseChecker.supportsEncryption()) {
			super.addModelImpl(modelStream, this.licenseChecker.getEncryptionKey());
		} else if (this.licenseChecker.hasBasicAccess()) {
			// With a null key the base loader cannot read an encrypted model. This is how a
			// license without encryption ends up with InvalidKeyException on encrypted inputs.
			super.addModelImpl(modelStream, null);
		} else { 
			throw new IllegalAccessException("Not authorized");
		}
	}
	
	/**
	 * Add the model found at the given URI <code>on top</code> of the current. If the
	 * license supports encryption, the license key is used to read the model.
	 * 
	 * @param url    a URI containing the model to load
	 * @throws IOException If the stream source is not readable
	 * @throws IllegalArgumentException if the resource is not a valid model
	 * @throws IllegalAccessException If the current license not allows this method to be called.
	 * @throws InvalidKeyException if the current predictor is encrypted but the supplied input stream is not
	 */
	@Override
	public final void addModel(URI url)
			throws IOException, IllegalAccessException, InvalidKeyException, IllegalArgumentException {
		// Same ordering as the stream overload. When the license supports encryption, the model at
		// the URI is always read with the license key.
		if (this.licenseChecker.hasBasicAccess() && this.licenseChecker.supportsEncryption()) {
			super.addModelImpl(url, this.licenseChecker.getEncryptionKey());
		} else if (this.licenseChecker.hasBasicAccess()) {
			super.addModelImpl(url, null);
		} else {
			throw new IllegalAccessException("Not authorized");
		}
	}

	/**
	 * Save the model on the given outputstream. User can use such stream for saving
	 * on local disk, but also for store on network resource.
	 * 
	 * @param outputStream streaming target
	 * @param encrypt      if true the model will be encrypted.
	 * @throws IOException If an I/O error has occurred or if serialization operation failed
	 * @throws IllegalAccessException If the current license not allows this method to be called.
	 * @throws InvalidLicenseException if the license is not valid
	 */
	@Override
	public final void saveModel(OutputStream outputStream, boolean encrypt) throws IllegalAccessException, InvalidLicenseException, IOException {
		// Plain saving needs full access. The encrypt flag is passed through without checking
		// whether the license supports encryption.
		if (this.licenseChecker.hasFullAccess()) {
			super.saveModel(outputStream, encrypt);
		} else {
			throw new IllegalAccessException("Not authorized");
		}
	}
	
	/**
	 * Save the model on the given file. 
	 * 
	 * @param modelFile The file where the model will be saved
	 * @param encrypt      if true the model will be encrypted.
	 * @throws IOException If an I/O error has occurred or if serialization operation failed
	 * @throws IllegalAccessException If the current license not allows this method to be called.
	 * @throws InvalidLicenseException if the license is not valid
	 */
	@Override
	public final void saveModel(File modelFile, boolean encrypt) throws IllegalAccessException, InvalidLicenseException, IOException {
		// Same gate as the stream overload. Here too, encrypt is not checked against
		// supportsEncryption.
		if (this.licenseChecker.hasFullAccess()) {
			super.saveModel(modelFile, encrypt);
		} else {
			throw new IllegalAccessException("Not authorized");
		}
	}

	/**
	 * Save the model on given outputstream, if the current licence allows encryption this method encrypt
	 * the model using a specific key (provided by the current license).
	 * 
	 * @param outputStream streaming target
	 * @throws IOException the outputstream is not writable
	 * @throws IllegalAccessException If the current license not allows this method to be called or not allow encryption.
	 * @throws InvalidKeyException if the license key is not valid
	 * @throws InvalidLicenseException if expired or invalid
	 */
	@Override
	public final void saveModelEncrypted(OutputStream outputStream) throws IllegalAccessException, IOException, InvalidKeyException, InvalidLicenseException {
		// The order separates the two failures. A full-access license without encryption gets the
		// specific "does not support encryption" message, while a lesser license gets "Not
		// authorized".
		if (this.licenseChecker.hasFullAccess() && this.licenseChecker.supportsEncryption()) {
			super.saveModelEncrypted(outputStream, this.licenseChecker.getEncryptionKey());
		} else if (this.licenseChecker.hasFullAccess()) {
			throw new IllegalAccessException("Your license does not support encryption");
		} else {
			throw new IllegalAccessException("Not authorized");
		}
	}

	/**
	 * Save the model on given file, if the current licence allows encryption this method encrypt
	 * the model using a specific key (provided by the current license).
	 * 
	 * @param modelFile The file where the model will be saved
	 * @throws IOException the file is not writable
	 * @throws IllegalAccessException If the current license not allows this method to be called or not allow encryption.
	 * @throws InvalidKeyException if the license key is not valid
	 * @throws InvalidLicenseException if license is not valid or expired
	 */
	@Override
	public final void saveModelEncrypted(File modelFile) throws IllegalAccessException, IOException, InvalidKeyException, InvalidLicenseException {
		// Same three-way split as the stream overload, using the key that the license provides.
		if (this.licenseChecker.hasFullAccess() && this.licenseChecker.supportsEncryption()) {
			super.saveModelEncrypted(modelFile, this.licenseChecker.getEncryptionKey());
		} else if (this.licenseChecker.hasFullAccess()) {
			throw new IllegalAccessException("Your license does not support encryption");
		} else {
			throw new IllegalAccessException("Not authorized");
		}
	}
}

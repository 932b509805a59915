package com.rennevik.modeling;

import com.rennevik.modeling.cheminf.SignaturesCPClassification;
import com.rennevik.modeling.cheminf.SignaturesCPRegression;
import com.rennevik.modeling.commons.auth.InvalidLicenseException;
import com.rennevik.modeling.commons.auth.License;
import com.rennevik.modeling.commons.auth.LicenseChecker;
import com.rennevik.modeling.commons.auth.LicenseLoader;
import com.rennevik.modeling.data.SparseFeature;
import com.rennevik.modeling.encryption.EncryptionSpecification;
import com.rennevik.modeling.io.chemreader.ChemFileParserUtils;
import com.rennevik.modeling.io.chemreader.MolReaderFactory;
import com.rennevik.modeling.ml.cp.CPClassificationModel;
import com.rennevik.modeling.ml.cp.CPRegressionModel;
import com.rennevik.modeling.ml.cp.acp.ACPClassification;
import com.rennevik.modeling.ml.cp.acp.ACPClassifier;
import com.rennevik.modeling.ml.cp.acp.ACPModel;
import com.rennevik.modeling.ml.cp.acp.ACPRegression;
import com.rennevik.modeling.ml.cp.acp.ACPRegressionImpl;
import com.rennevik.modeling.ml.cp.icp.LibLinearIcpClassification;
import com.rennevik.modeling.ml.cp.icp.LibLinearIcpRegression;
import com.rennevik.modeling.ml.cp.icp.LibSvmClassificationICP;
import com.rennevik.modeling.ml.cp.icp.LibSvmRegressionICP;
import com.rennevik.modeling.ml.cp.tcp.LibLinearTCPClassification;
import com.rennevik.modeling.ml.cp.tcp.TCPClassification;
import com.rennevik.modeling.ml.cp.tcp.TCPModel;
import com.rennevik.modeling.sparsepredictor.LicensedSparsePredictor;
import com.rennevik.modeling.sparsepredictor.SparseModelPredictor;
import com.rennevik.modeling.sparsepredictor.SparsePredictor;
import com.rennevik.modeling.sparsepredictor.api.SparsePredictorCPClassification;
import com.rennevik.modeling.sparsepredictor.api.SparsePredictorCPRegression;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Iterator;
import java.util.List;

import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * A factory that creates initialized Conformal Prediction objects and
 * utilities. The factory is created from a license, which is loaded and
 * checked in the constructor, otherwise an exception is raised.
 */
public final class CPSignFactory {
	// The license loaded and checked at construction, passed on to the created sparse predictors
	private License authentication;

	/**
	 * Creates a factory from a license stream and an encryption license stream.
	 * @param proLicense A stream to the license
	 * @param encryptLicense A stream to the encryption license
	 * @throws IllegalArgumentException If the input is malformed
	 * @throws IOException If an I/O error occurs when reading the streams
	 * @throws InvalidLicenseException If a stream is null or the license is invalid
	 */
	public CPSignFactory(final InputStream proLicense, final InputStream encryptLicense)
			throws IllegalArgumentException, IOException, InvalidLicenseException {
		// Null streams are rejected as InvalidLicenseException, the same type an invalid license
		// raises, so callers can handle both in one catch.
		if (proLicense == null)
			throw new InvalidLicenseException("Missing required parameter 'proLicense'");
		if (encryptLicense == null)
			throw new InvalidLicenseException("Missing required parameter 'encryptLicense'");

		// The license must be loaded before it is checked. If either step throws, no factory is
		// created, so every instance holds a license that passed the check.
		this.authentication = LicenseLoader.load(proLicense, encryptLicense);
		LicenseChecker.check(authentication);
	}

	/**
	 * Creates a factory from a license stream, an encryption license stream and a password.
	 * @param proLicense A stream to the license
	 * @param encryptLicense A stream to the encryption license
	 * @param password The password used when loading the license
	 * @throws IOException If an I/O error occurs when reading the streams
	 * @throws InvalidLicenseException If a stream is null or the license is invalid
	 */
	public CPSignFactory(final InputStream proLicense, final InputStream encryptLicense, final String password)
			throws IOException, InvalidLicenseException {
		if (proLicense == null)
			throw new InvalidLicenseException("Missing required parameter 'proLicense'");
		if (encryptLicense == null)
			throw new InvalidLicenseException("Missing required parameter 'encryptLicense'");

		// Same load-then-check order as the two-stream constructor, with the password passed to
		// the loader.
		this.authentication = LicenseLoader.load(proLicense, encryptLicense, password);
		LicenseChecker.check(authentication);
	}

	/**
	 * Creates a factory from a license stream.
	 * @param license A stream to the cpsign license file
	 * @throws IOException If an I/O error occurs when reading the stream
	 * @throws InvalidLicenseException If the stream is null or the license is invalid
	 */
	public CPSignFactory(final InputStream license) throws IOException, InvalidLicenseException {
		if (license == null)
			throw new InvalidLicenseException("Missing required parameter 'license'");

		// The single-stream load has no encryption license stream. Whether encryption is available
		// is read later from the loaded license through supportEncryption.
		this.authentication = LicenseLoader.load(license);
		LicenseChecker.check(authentication);
	}

	/**
	 * Creates a factory from a license stream and a password.
	 * @param license A stream to the cpsign license file
	 * @param password The password used when loading the license
	 * @throws IllegalArgumentException If the license stream is null
	 * @throws IOException If an I/O error occurs when reading the stream
	 * @throws InvalidLicenseException If the license is invalid
	 */
	public CPSignFactory(final InputStream license, final String password)
			throws IOException, InvalidLicenseException {
		// This constructor reports a null stream as IllegalArgumentException, not
		// InvalidLicenseException, so its callers must catch that type.
		if (license == null)
			throw new IllegalArgumentException("Missing required parameter 'license'");

		this.authentication = LicenseLoader.load(license, password);
		LicenseChecker.check(authentication);
	}

	/**
	 * Factory method creating an initialized Transductive Conformal Prediction (TCP) classification model
	 * @return Initialized TCP classification model
	 */
	public final TCPClassification createTCPLibLinear() {
		// Uses no license state. Every call returns a new, independent model.
		return new LibLinearTCPClassification();
	}

	/**
	 * Factory method to create Signatures-based CP classification model
	 * @param model The underlying CP model to wrap
	 * @param threads The number of threads used
	 * @param batchSize The number of molecules to process in one batch
	 * @return New instance of SignaturesCPClassification with the specified CP model
	 * @throws IllegalAccessException If the SignaturesCPClassification could not be created
	 */
	public final SignaturesCPClassification createSignaturesCPClassification(final CPClassificationModel model,
			final int threads, final int batchSize) throws IllegalAccessException {
		// An IllegalAccessException from the constructor reaches the caller here. The regression
		// variant instead turns it into a null return.
		return new SignaturesCPClassification(model);
	}

	/**
	 * Factory method creating an initialized Aggregated Conformal Prediction (ACP) model
	 * for regression based on Lib-Linear.
	 * @param n The number of models in the ACP model
	 * @param trainRatio The ratio between train/calibration split
	 * @return Initialized ACP Regression model
	 */
	public final ACPRegression createACPRegressionLibLinear(final int n, final double trainRatio) {
		// A fresh ICP instance is built per call, so models from separate calls never share an
		// underlying ICP.
		return ACPRegressionImpl.createACP(new LibLinearIcpRegression(), n, trainRatio);
	}

	/**
	 * Factory method creating an initialized Aggregated Conformal Prediction (ACP) model
	 * for regression based on Lib-SVM.
	 * @param n The number of models in the ACP model
	 * @param trainRatio The ratio between train/calibration split
	 * @return Initialized ACP Regression model
	 */
	public final ACPRegression createACPRegressionLibSVM(final int n, final double trainRatio) {
		return ACPRegressionImpl.createACP(new LibSvmRegressionICP(), n, trainRatio);
	}

	/**
	 * Factory method creating an initialized Cross-conformal Conformal Prediction (CCP)
	 * model for regression, based on Lib-Linear.
	 * @param nFolds The number of folds
	 * @return Initialized CCP Regression model
	 */
	public final ACPRegression createCCPRegressionLibLinear(final int nFolds) {
		// Cross-conformal models take only a fold count. There is no train ratio, since each fold
		// supplies its own calibration part.
		return ACPRegressionImpl.createCCP(new LibLinearIcpRegression(), nFolds);
	}

	/**
	 * Factory method creating an initialized Cross-conformal Conformal Prediction (CCP)
	 * model for regression, based on Lib-SVM.
	 * @param nFolds The number of folds
	 * @return Initialized CCP Regression model
	 */
	public final ACPRegression createCCPRegressionLibSVM(final int nFolds) {
		return ACPRegressionImpl.createCCP(new LibSvmRegressionICP(), nFolds);
	}

	/**
	 * Factory method creating an initialized Aggregated Conformal Prediction (ACP) model
	 * for classification based on Lib-Linear.
	 * @param n The number of models in the ACP model
	 * @param trainRatio The ratio between train/calibration split
	 * @return Initialized ACP Classification model
	 */
	public final ACPClassification createACPClassificationLibLinear(final int n, final double trainRatio) {
		// Classification uses ACPClassifier.createAggregated, where regression uses
		// ACPRegressionImpl.createACP. The parameters have the same meaning: n models and the
		// train/calibration ratio.
		return ACPClassifier.createAggregated(new LibLinearIcpClassification(), n, trainRatio);
	}

	/**
	 * Factory method creating an initialized Aggregated Conformal Prediction (ACP) 
	 * model for classification based on Lib-SVM.
	 * @param n The number of models in the ACP model
	 * @param trainRatio The ratio between train/calibration split
	 * @return Initialized ACP Classification model
	 */
	public final ACPClassification createACPClassificationLibSVM(final int n, final double trainRatio) {
		return ACPClassifier.createAggregated(new LibSvmClassificationICP(), n, trainRatio);
	}

	/**
	 * Factory method creating an initialized Cross-conformal Conformal Prediction (CCP)
	 * model for classification, based on Lib-Linear.
	 * @param nFolds The number of folds
	 * @return Initialized CCP Classification model
	 */
	public final ACPClassification createCCPClassificationLibLinear(final int nFolds) {
		return ACPClassifier.createCrossConformal(new LibLinearIcpClassification(), nFolds);
	}

	/**
	 * Factory method creating an initialized Cross-conformal Conformal Prediction (CCP)
	 * model for classification, based on Lib-SVM.
	 * @param nFolds The number of folds
	 * @return Initialized CCP Classification model
	 */
	public final ACPClassification createCCPClassificationLibSVM(final int nFolds) {
		return ACPClassifier.createCrossConformal(new LibSvmClassificationICP(), nFolds);
	}

	/**
	 * Factory method to create Signatures-based CP regression model
	 * @param model The underlying CP model to wrap
	 * @param threads The number of threads used
	 * @param batchSize The number of molecules to process in one batch
	 * @return New instance of SignaturesCPRegression with the specified
	 * CP model, or null if it could not be created
	 */
	public final SignaturesCPRegression createSignaturesCPRegression(final CPRegressionModel model,
			final int threads, final int batchSize) {
		// An IllegalAccessException is not passed on here. The method returns null, so callers
		// must null-check the result.
		try {
			return new SignaturesCPRegression(model);
		} catch (IllegalAccessException e) {
			return null;
		}
	}

	/**
	 * Factory method to create SparsePredictors for ACP regression models
	 *
	 * @param model The aggregated (or cross) model
	 * @return A SparsePredictorCPRegression set up with the underlying
	 * model, the license and PredictorType
	 */
	public final SparsePredictorCPRegression createSparsePredictorACPRegression(
			final ACPRegression model) {
		// The null test must come before getStrategy, or a null model would throw
		// NullPointerException. A null model gets an ACP_REGRESSION predictor with no model
		// attached.
		if (model == null)
			return new LicensedSparsePredictor(
					SparsePredictor.PredictorType.ACP_REGRESSION, model, authentication);
		// Predictor for an ACP Regression model
		else if (model.getStrategy() == ACPModel.ACP_STRATEGY.ACP)
			return new LicensedSparsePredictor(
					SparsePredictor.PredictorType.ACP_REGRESSION, model, authentication);
			// Predictor for a CCP Regression model
		else if (model.getStrategy() == ACPModel.ACP_STRATEGY.CCP)
			return new LicensedSparsePredictor(
					SparsePredictor.PredictorType.CCP_REGRESSION, model, authentication);
		else
			throw new RuntimeException("ACPRegression object of neither CCP nor ACP strategy");
	}

	/**
	 * Factory method to create SparsePredictors for ACP classification models
	 *
	 * @param model The aggregated (or cross) model
	 * @return A SparsePredictorCPClassification set up with the underlying
	 * model, the license and PredictorType
	 */
	public final SparsePredictorCPClassification createSparsePredictorACPClassification(
			final ACPClassification model) {
		// Same order as the regression variant. The null check comes first, and a null model gets
		// an ACP_CLASSIFICATION predictor.
		if (model == null)
			return new LicensedSparsePredictor(
					SparsePredictor.PredictorType.ACP_CLASSIFICATION, model, authentication);
		// Predictor for an ACP Classification model
		else if (model.getStrategy() == ACPModel.ACP_STRATEGY.ACP)
			return new LicensedSparsePredictor(
					SparsePredictor.PredictorType.ACP_CLASSIFICATION, model, authentication);
			// Predictor for a CCP Classification model
		else if (model.getStrategy() == ACPModel.ACP_STRATEGY.CCP)
			return new LicensedSparsePredictor(
					SparsePredictor.PredictorType.CCP_CLASSIFICATION, model, authentication);
		else
			throw new RuntimeException("ACPClassification object of neither CCP nor ACP strategy");
	}

	/**
	 * Factory method to create SparsePredictors for TCP models
	 *
	 * @param model The TCP model
	 * @return A SparsePredictorCPClassification set up with the underlying
	 * model, the license and PredictorType
	 */
	public final SparsePredictorCPClassification createSparsePredictorTCPClassification(
			final TCPModel model) {
		// A TCP model has no strategy to branch on, so it is passed on unchecked, including when
		// null.
		return new LicensedSparsePredictor(
				SparsePredictor.PredictorType.TCP_CLASSIFICATION, model, authentication);
	}

	/**
	 * Utility method to produce sparse representation of a dense feature vector
	 * @param dense The dense (full/normal) feature vector
	 * @return A sparse representation of the dense feature vector
	 * @throws IllegalArgumentException For unsupported input
	 */
	public static List<SparseFeature> getSparseVector(final double[] dense) throws IllegalArgumentException {
		// Static and license-free. These vector helpers can be used without constructing a
		// factory.
		return SparseModelPredictor.toSparse(dense);
	}

	/**
	 * Utility method to produce sparse representation of a feature vector given
	 * as index and value arrays.
	 * @param indices The indices of the sparse values
	 * @param values The values at each index position
	 * @return A sparse representation of this feature vector
	 * @throws IllegalArgumentException For unsupported input
	 */
	public static List<SparseFeature> getSparseVector(final int[] indices, final double[] values) throws IllegalArgumentException {
		return SparseModelPredictor.toSparse(indices, values);
	}

	/**
	 * Utility method to produce sparse representation of sparse formatted vector in LibSVM format
	 * @param libSvmString The LibSVM string to parse
	 * @return A sparse representation of the vector in the LibSVM string vector
	 * @throws IllegalArgumentException If the input is not a valid LibSVM vector
	 */
	public static List<SparseFeature> getSparseVector(final String libSvmString) throws IllegalArgumentException {
		// The string must be a LibSVM-format vector. Input the parser rejects surfaces as
		// IllegalArgumentException.
		return SparseModelPredictor.toSparse(libSvmString);
	}

	/**
	 * Utility for streaming the compounds from a SDF file
	 *
	 * @param sdfin The stream
	 * @return An iterator over the compounds in the stream
	 * @throws IllegalArgumentException If the stream is invalid
	 * @throws IOException If an IO problem occurs reading the stream
	 */
	public static Iterator<IAtomContainer> parseSDF(
			final InputStream sdfin) throws IOException, IllegalArgumentException {
		// Returns an iterator, so compounds are produced while the caller iterates rather than all
		// at once.
		return ChemFileParserUtils.parseSDF(sdfin);
	}

	/**
	 * Utility for streaming the compounds from a SMILES file
	 *
	 * @param smilesin The stream
	 * @return An iterator over the compounds in the stream
	 * @throws IllegalArgumentException If the stream is invalid
	 * @throws IOException If an IO problem occurs reading the stream
	 */
	public static Iterator<IAtomContainer> parseSMILESfile(
			final InputStream smilesin) throws IOException, IllegalArgumentException {
		return ChemFileParserUtils.parseSMILESFile(smilesin);
	}

	/**
	 * Utility for streaming the compounds from a chemical file.
	 *
	 * @param molsin The input file
	 * @return An iterator over the compounds in the file
	 * @throws IOException If an IO problem occurs reading the file
	 */
	public static Iterator<IAtomContainer> parseChemFile(final URI molsin) throws IOException {
		// Takes a URI rather than a stream. The reader is chosen by MolReaderFactory.
		return MolReaderFactory.getIterator(molsin);
	}

	/**
	 * Utility for parsing a molecule from a SMILES string.
	 *
	 * @param smiles The smiles-string
	 * @return The parsed molecule
	 * @throws IllegalArgumentException If the string could not be parsed
	 */
	public static IAtomContainer parseSMILES(
			final String smiles) throws IllegalArgumentException {
		return ChemFileParserUtils.parseSMILES(smiles);
	}

	/**
	 * Checks if the license supports encryption
	 *
	 * @return True if the license supports encryption, false otherwise
	 */
	public final boolean supportEncryption() {
		// Answers from the license checked at construction. It never reloads the license.
		return authentication.supportsEncryption();
	}

	/**
	 * Returns the encryption specification for this instance, if the license supports it.
	 * @return The EncryptionSpecification
	 * @throws IllegalAccessException If the license does not support encryption
	 */
	public final EncryptionSpecification getEncryptionSpec() throws IllegalAccessException {
		// Throws IllegalAccessException when the construction-time license does not support
		// encryption. Call supportEncryption first to avoid the exception.
		return authentication.getEncryptionSpec();
	}

	/**
	 * Returns the encryption specification for a specified license, if the license supports it.
	 * @param licenseStream The raw stream of the license from a file
	 * @return The EncryptionSpecification
	 * @throws IllegalAccessException If the license does not support encryption
	 * @throws IOException If an I/O error occurs reading the specified license stream
	 * @throws IllegalArgumentException If the supplied license stream is malformed
	 */
	public static EncryptionSpecification getEncryptionSpec(final InputStream licenseStream) throws IllegalAccessException, IllegalArgumentException, IOException {
		// Needs no factory instance. The stream is still loaded and checked before the spec is
		// read, so a license that fails the check never yields a spec. There is no explicit null
		// check on the stream, unlike the constructors.
		License lic = LicenseLoader.load(licenseStream);
		LicenseChecker.check(lic);
		return lic.getEncryptionSpec();
	}

	/**
	 * Returns the encryption specification for a specified license, if the license supports it.
	 * @param licenseStream The raw stream of the license from a file
	 * @param pwd The password used when loading the license
	 * @return The EncryptionSpecification
	 * @throws IllegalAccessException If the license does not support encryption
	 * @throws IOException If an I/O error occurs reading the specified license stream
	 * @throws IllegalArgumentException If a parameter is malformed
	 */
	public static EncryptionSpecification getEncryptionSpec(final InputStream licenseStream, final String pwd) throws IllegalAccessException, IllegalArgumentException, IOException {
		// The password variant of the static lookup, with the same load, check and read order.
		License lic = LicenseLoader.load(licenseStream, pwd);
		LicenseChecker.check(lic);
		return lic.getEncryptionSpec();
	}
}

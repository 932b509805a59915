/*
 * Abstract base for inductive conformal regression models that keeps the nonconformity measure,
 * the calibration alphas and the target range, and leaves prediction and the model's own storage
 * to subclasses through predictAll, writeComponents and readComponents. Prediction helpers such as
 * predict and the finite-difference gradient go through predictAll, while calculateIntervals turns
 * chosen alphas into interval widths with the current measure. Persistence always uses four
 * streams named by the suffixes .y, .e, .alphas and .nonconf.measure, written plain,
 * gzip-compressed or encrypted and read back from files or a DataSource. On load, encryption is
 * detected on the .y stream alone and that decision is applied to all four streams.
 */
package com.rennevik.modeling.ml.cp.icp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennevik.util.Statistics;
import com.rennevik.modeling.commons.auth.InvalidLicenseException;
import com.rennevik.modeling.commons.auth.LicenseChecker;
import com.rennevik.modeling.data.SparseFeature;
import com.rennevik.modeling.data.SparseFeatureImpl;
import com.rennevik.modeling.encryption.EncryptionDetector;
import com.rennevik.modeling.encryption.EncryptionSpecification;
import com.rennevik.modeling.io.DataSource;
import com.rennevik.modeling.ml.GradientResult;
import com.rennevik.modeling.ml.cp.CPRegressionResult;
import com.rennevik.modeling.ml.cp.nonconf.NonconfMeasureFactory;
import com.rennevik.modeling.ml.cp.nonconf.NonconfMeasureRegression;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Models of the ICP (Inductive Conformal Predictor) type has basic functionality for predicting, saving and loading.
 */
public abstract class ICPRegressionModelBase extends ICPSVMModel {

	private static final Logger LOG = LoggerFactory.getLogger(ICPRegressionModelBase.class);
	protected int numObservations;

	/**
	 * Starts as the factory default and can be replaced through setNonconfMeasure;
	 * calculateIntervals uses it to turn an alpha into an interval width.
	 */
	NonconfMeasureRegression nonconfMeasure = NonconfMeasureFactory.getDefaultRegression();
	/**
	 * Replaced as a whole by readAlphas; calculateIntervals indexes into it by quantile, so its
	 * order decides which alpha a quantile picks.
	 */
	List<Double> alphas;
	/**
	 * minTarget and maxTarget travel with the alphas as the second and third lines of the stream
	 * handled by writeAlphas and readAlphas.
	 */
	double minTarget;
	double maxTarget;


	/**
	 * predict keeps only element 0 of the returned list, so an empty result makes that call throw
	 * IndexOutOfBoundsException.
	 */
	public abstract List<CPRegressionResult> predictAll(List<SparseFeature> features, List<Double> quantiles) throws IllegalAccessException, InvalidLicenseException;

	/**
	 * A null model means untrained; isTrained and every save method depend on this.
	 */
	public abstract Object getModel();

	public abstract ICPRegressionModelBase copy();



	/**
	 * Receives the four streams in the order y, e, alpha, measure; saveEncrypted passes them
	 * already wrapped for encryption.
	 */
	protected abstract void writeComponents(OutputStream yStream, OutputStream eStream, OutputStream alphaStream, OutputStream measureStream) throws IOException, InvalidLicenseException;

	/**
	 * The e stream is optional on load: the callers open it only when a .e entry or file exists
	 * and otherwise pass the wrapped result of a null stream.
	 */
	protected abstract void readComponents(InputStream yStream, InputStream eStream, InputStream alphaStream, InputStream measureStream) throws IOException, IllegalArgumentException;

	@Override
	public boolean isTrained() {
		return getModel() != null;
	}

	@Override
	public int getNumObservations() {
		return numObservations;
	}

	@Override
	public void setNumObservations(int numObservations) {
		this.numObservations = numObservations;
	}

	/**
	 * Returns the nonconformity measure used by this model.
	 * @return The nonconformity measure
	 */
	public final NonconfMeasureRegression getNonconfMeasure() {
		return nonconfMeasure;
	}

	/**
	 * Sets the nonconformity measure used by this model.
	 * @param nonconfMeasure The nonconformity measure
	 */
	public final void setNonconfMeasure(NonconfMeasureRegression nonconfMeasure) {
		// The assert only runs with assertions enabled; without them a null measure fails on the
		// getInfo call below with a NullPointerException.
		assert nonconfMeasure != null;

		LOG.debug("Setting new nonconformity-measure: " + nonconfMeasure.getInfo());

		this.nonconfMeasure = nonconfMeasure;

	}

	/**
	 * Returns the nonconformity scores of this model.
	 * @return a list of alphas
	 */
	public final List<Double> getAlphas() {
		// Returns the field itself, so changes made by callers affect later calls to
		// calculateIntervals.
		return alphas;
	}

	public final double getMinTarget() {
		return minTarget;
	}

	public final double getMaxTarget() {
		return maxTarget;
	}
	


	/**
	 * Predicts the given features without any quantiles.
	 * @param features The features to predict
	 * @return The regression result
	 * @throws IllegalAccessException if the prediction fails
	 * @throws InvalidLicenseException if the license is invalid
	 */
	public final CPRegressionResult predict(List<SparseFeature> features) throws IllegalAccessException, InvalidLicenseException {
		// Passes an empty quantile list and keeps only the first result.
		return predictAll(features, new ArrayList<Double>()).get(0);
	}

	/**
	 * Writes all alphas to an output stream, followed by the min and max target.
	 * @param other The OutputStream to write the alphas to
	 * @throws IOException if unable to write alphas to the stream
	 */
	public final void writeAlphas(OutputStream other) throws IOException {
		// The format is one line of JSON for the alphas, then minTarget and maxTarget each on its
		// own line; Jackson writes without indentation, which keeps the array on the single line
		// readAlphas reads with readLine.
		ObjectMapper mapper = new ObjectMapper();
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(other));

		StringWriter jsonString = new StringWriter();
		mapper.writeValue(jsonString,alphas);

		writer.write(jsonString.getBuffer().toString());
		writer.write(("\n" + minTarget));
		writer.write(("\n" + maxTarget));
		writer.write("\n");
		// Closing the writer also closes the caller's stream, and text is encoded with the
		// platform default charset because no charset is given.
		writer.close();
		LOG.debug("Wrote alphas to stream");
	}

	/**
	 * Read all alphas from an input stream, and closes the stream when done.
	 * @param other The InputStream to read from
	 * @throws IOException if unable to read alphas from the stream
	 */
	public final void readAlphas(InputStream other) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		BufferedReader reader = new BufferedReader(new InputStreamReader(other));

		String alphasJSON = reader.readLine();
		// These locals shadow the fields, which is why the assignments below use this.
		String minTarget = reader.readLine();
		String maxTarget = reader.readLine();
		// Read as a list of Double, so an infinite alpha (written by Jackson as "Infinity") comes
		// back as a number.
		alphas = mapper.readValue(alphasJSON, mapper.getTypeFactory().constructCollectionType(ArrayList.class, Double.class));
		// A missing line gives null here and parseDouble then throws a NullPointerException.
		this.minTarget = Double.parseDouble(minTarget);
		this.maxTarget = Double.parseDouble(maxTarget);
		reader.close();
		LOG.debug("Loaded alphas from stream");
	}

	@Override
	public GradientResult calculateGradient(List<SparseFeature> x)  throws IllegalAccessException, InvalidLicenseException{
		// Uses the step size held in the inherited stepsize field.
		return calculateGradient(x, this.stepsize);
	}

	@Override
	public GradientResult calculateGradient(List<SparseFeature> point, double h) throws IllegalAccessException, InvalidLicenseException {
		// The input list is modified in place and each index is reset afterwards.
		List<SparseFeature> calculated = new ArrayList<>(point.size());

		// The unbumped prediction is the base for every difference and is also returned with the
		// gradient, so predict runs once per feature plus once.
		CPRegressionResult firstHat = predict(point);
		double firstY_hat = firstHat.getY_hat();

		SparseFeatureImpl temp;
		for (int i = 0; i < point.size(); i++) {
			final SparseFeature sparseFeature = point.get(i);
			// Bump the feature value by h
			temp = new SparseFeatureImpl(sparseFeature.getIndex(), (sparseFeature.getValue() + h));

			point.set(i, temp);

			CPRegressionResult moreHat = predict(point);
			double secondY_hat = moreHat.getY_hat();

			LOG.trace("index: " + i + ", mpHat: " + secondY_hat);

			// Forward difference: with a base y_hat of 2.0, a bumped y_hat of 2.3 and h of 0.1,
			// the entry is (2.3 - 2.0) / 0.1 = 3.0. An h of zero gives NaN or an infinite value;
			// indices absent from the sparse list get no entry.
			SparseFeatureImpl currentGradient = new SparseFeatureImpl(sparseFeature.getIndex(), (secondY_hat - firstY_hat) / h );
			calculated.add(currentGradient);

			point.set(i,sparseFeature);
		}

		if(LOG.isTraceEnabled()){
			LOG.trace("ICPRegression gradient: " + Arrays.asList(calculated));
		}
		return new GradientResult(calculated, firstHat.getY_hat());
	}


	public final Map<Double, Double> calculateIntervals(double significance, List<Double> quantiles) {
		// A null list of quantiles yields null, while an empty list yields an empty map.
		if(quantiles == null)
			return null;
		
		Map<Double,Double> result = new HashMap<>();
		for(Double quantile : quantiles) {
			double q = quantile.doubleValue();
			// Maps a quantile to a position: with 100 alphas, q 0.8 gives index 80, q 0.004 rounds
			// to 0, and q 1.0 gives 100, which the clamp below turns into 99. A negative q or an
			// empty alpha list leads to an invalid index and get throws.
			int index = (int) Math.round(q * alphas.size());
			if(index >= alphas.size())
				index = alphas.size() - 1;
			double alphaX = alphas.get(index);
			double quantileInterval = nonconfMeasure.calculateInterval(alphaX, significance);
			// Repeated quantiles map to the same key and give the same value, so the map simply
			// keeps one entry.
			result.put(q, quantileInterval);
		}
		
		return result;
	}

	@Override
	public void fromDataSource(DataSource dataSource, String name, EncryptionSpecification encSpec) throws IOException, InvalidKeyException {
		// Checked before any stream is opened, so a model without a measure entry fails with an
		// IOException and nothing is left open.
		if (!dataSource.hasEntry(name + ".nonconf.measure")){
			throw new IOException("There was no nonconformity measure in the model file, this model is binary incompatible with the current version of cpsign");
		}

		InputStream yStream = null;
		InputStream eStream = null;
		InputStream alphaStream = null;
		InputStream measureStream = null;
		try {
			// The .y, .alphas and .nonconf.measure entries are opened without a presence check;
			// only .e is optional.
			yStream = new BufferedInputStream(dataSource.getInputStream(name + ".y"));

			if (dataSource.hasEntry(name + ".e"))
				eStream = new BufferedInputStream(dataSource.getInputStream(name + ".e"));
			alphaStream = new BufferedInputStream(dataSource.getInputStream(name + ".alphas"));
			measureStream = new BufferedInputStream(dataSource.getInputStream(name + ".nonconf.measure"));


			// Only the .y stream is inspected, and the result decides how all four streams are
			// read.
			final boolean encrypted = EncryptionDetector.isEncrypted(yStream);
			// Encryption check
			if (encrypted && encSpec == null) {
				throw new InvalidKeyException("The model is encrypted and you have not supplied a decryption key");
			}

			if (encrypted) {
				try {
					// An IllegalArgumentException from decryption or from readComponents is
					// reported as an InvalidKeyException, with the cause logged only at debug
					// level.
					readComponents(encSpec.decryptStream(yStream),
							encSpec.decryptStream(eStream),
							encSpec.decryptStream(alphaStream),
							encSpec.decryptStream(measureStream));
				} catch (IllegalArgumentException e) {
					LOG.debug("The model was encrypted with a different key", e);
					throw new InvalidKeyException("The model is encrypted with a different key then the supplied one");
				}
			} else {
				readComponents(Statistics.unwrapStream(yStream),
						Statistics.unwrapStream(eStream),
						Statistics.unwrapStream(alphaStream),
						Statistics.unwrapStream(measureStream));
			}

		} finally {
			// Runs on success and on every exception, closing only the streams that were opened;
			// closing each buffered wrapper closes the source stream below it.
			if (yStream != null) { yStream.close(); }
			if (eStream != null) { eStream.close(); }
			if (alphaStream != null) { alphaStream.close(); }
			if (measureStream != null) { measureStream.close(); }
		}

	}

	@Override
	public void fromFiles(String name, EncryptionSpecification encSpec) throws IOException, InvalidKeyException {

		// Only the .y file is checked in advance; a missing .alphas or .nonconf.measure file
		// surfaces as a FileNotFoundException from FileInputStream, and a missing measure is not
		// reported with the message used by fromDataSource.
		File yFile = new File(name + ".y");
		if (!yFile.exists()){
			LOG.debug("There was no y-model file");
			throw new IOException("Could not load model from file, it is corrupted or not of any supported type");
		}

		InputStream yStream = null;
		InputStream eStream = null;
		InputStream alphaStream = null;
		InputStream measureStream = null;
		try {
			yStream = new BufferedInputStream(new FileInputStream(name + ".y"));

			// The .e file is optional, matching the entry check in fromDataSource.
			File sigmaFile = new File(name + ".e");
			if (sigmaFile.exists())
				eStream = new BufferedInputStream(new FileInputStream(sigmaFile));
			alphaStream = new BufferedInputStream(new FileInputStream(name + ".alphas"));
			measureStream = new BufferedInputStream(new FileInputStream(name + ".nonconf.measure"));


			final boolean encrypted = EncryptionDetector.isEncrypted(yStream);
			// Encryption check
			if (encrypted && encSpec == null) {
				throw new InvalidKeyException("The model is encrypted and you have not supplied a decryption key");
			}

			if (encrypted) {
				try {
					readComponents(encSpec.decryptStream(yStream),
							encSpec.decryptStream(eStream),
							encSpec.decryptStream(alphaStream),
							encSpec.decryptStream(measureStream));
				} catch (IllegalArgumentException e) {
					LOG.debug("The model was encrypted with a different key, or was a different type of model", e);
					throw new InvalidKeyException("The model is encrypted with a different key then the supplied one");
				}
			} else {
				readComponents(Statistics.unwrapStream(yStream),
						Statistics.unwrapStream(eStream),
						Statistics.unwrapStream(alphaStream),
						Statistics.unwrapStream(measureStream));
			}

		} finally {
			if (yStream != null) { yStream.close(); }
			if (eStream != null) { eStream.close(); }
			if (alphaStream != null) { alphaStream.close(); }
			if (measureStream != null) { measureStream.close(); }
		}


	}

	@Override
	public void save(String baseName) throws IOException, InvalidLicenseException, IllegalAccessException {
		// The license is validated before the training check, so an invalid license is reported
		// even for an untrained model.
		LicenseChecker.validateLicense();
		if (!isTrained()) {
			throw new IllegalAccessException("Model is not trained");
		}

		// All four files are created, .e included, even if writeComponents writes nothing to it;
		// try-with-resources closes them in reverse order and flushes the buffers.
		try (OutputStream yStream = new BufferedOutputStream(new FileOutputStream(baseName + ".y"));
				OutputStream eStream = new BufferedOutputStream(new FileOutputStream(baseName + ".e"));
				OutputStream alphaStream = new BufferedOutputStream(new FileOutputStream(baseName + ".alphas"));
				OutputStream measureStream = new BufferedOutputStream(new FileOutputStream(baseName + ".nonconf.measure"))) {
			LOG.debug("Saving model in plain text to file: " + baseName);
			writeComponents(yStream, eStream, alphaStream, measureStream);
		}


	}

	@Override
	public void saveCompressed(String baseName) throws IOException, InvalidLicenseException, IllegalAccessException {
		LicenseChecker.validateLicense();

		if (!isTrained()) {
			throw new IllegalAccessException("Model is not trained");
		}

		// Each buffer sits above a GZIPOutputStream, so closing the stream flushes the buffer
		// first and then writes the gzip trailer.
		try (OutputStream yStream = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(baseName + ".y")));
				OutputStream eStream = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(baseName + ".e")));
				OutputStream alphaStream = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(baseName + ".alphas")));
				OutputStream measureStream = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(baseName + ".nonconf.measure"))) ) {
			LOG.debug("Saving model in compressed format to file: " + baseName);
			writeComponents(yStream, eStream, alphaStream, measureStream);
		}


	}

	@Override
	public void saveEncrypted(String baseName, EncryptionSpecification encSpec)
			throws IOException, InvalidKeyException, InvalidLicenseException, IllegalAccessException {
		LicenseChecker.validateLicense();

		if (!isTrained()) {
			throw new IllegalAccessException("Model is not trained");
		}

		// Checked after the license and training checks but before any file is created, so a
		// missing specification leaves no partial files.
		if (encSpec == null) {
			throw new InvalidKeyException("Missing required encryption specification");
		}

		try (OutputStream yStream = new BufferedOutputStream(new FileOutputStream(baseName + ".y"));
				OutputStream eStream = new BufferedOutputStream(new FileOutputStream(baseName + ".e"));
				OutputStream alphaStream = new BufferedOutputStream(new FileOutputStream(baseName + ".alphas"));
				OutputStream measureStream = new BufferedOutputStream(new FileOutputStream(baseName + ".nonconf.measure"))) {
			LOG.debug("Saving model in encrypted format to file: " + baseName);
			// The files themselves are opened plainly, and encryption comes from wrapping each
			// stream with encSpec.encryptStream; on load, fromFiles and fromDataSource detect the
			// encryption from the .y stream.
			writeComponents(encSpec.encryptStream(yStream), encSpec.encryptStream(eStream),
					encSpec.encryptStream(alphaStream), encSpec.encryptStream(measureStream));
		}


	}

}

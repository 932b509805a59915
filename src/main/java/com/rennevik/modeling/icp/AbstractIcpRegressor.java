/*
 * Provides the shared machinery of inductive conformal regressors: it holds the calibration
 * alphas, the value bounds and a nonconformity measure, and turns a point prediction into
 * per-confidence intervals. Subclasses supply batch prediction, copying and the raw stream format
 * through predictBatch, copy, saveStreams and loadStreams. The gradient, single-observation
 * prediction and all loading and saving methods here are built on those four. Persistence always
 * uses four sibling files named from a base name with the suffixes .y, .e, .alphas and
 * .nonconf.measure, optionally gzip-compressed or encrypted. Loading needs the same file set;
 * whether it is encrypted is judged from the .y stream alone.
 */
package com.rennevik.modeling.icp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennevik.modeling.DataSource;
import com.rennevik.modeling.GradientResult;
import com.rennevik.modeling.ICPDataset;
import com.rennevik.modeling.data.ISparseFeature;
import com.rennevik.modeling.data.SparseFeature;
import com.rennevik.modeling.encryption.BaseEncryptionSpec;
import com.rennevik.modeling.encryption.IEncryptionSpec;
import com.rennevik.modeling.nonconf.INonconfMeasureRegression;
import com.rennevik.modeling.nonconf.NonconfMeasureFactory;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractIcpRegressor extends IICPSVMModel{

	private static final Logger logger = LoggerFactory.getLogger(AbstractIcpRegressor.class);
	protected int numObservations;
	
	/**
	 * Starts as the factory default, so a regressor has a usable measure before setNonconfMeasure
	 * is called or a model is loaded.
	 */
	INonconfMeasureRegression nonconfMeasure = NonconfMeasureFactory.getDefaultRegression();
	
	/**
	 * Filled by readAlphas or by subclasses; calculateIntervals indexes into it, so it must be
	 * non-empty before intervals are asked for.
	 */
	List<Double> alphas;
	
	double lowerBound, upperBound;
	
	@Override
	public int getNumObservations() {
		return numObservations;
	}

	@Override
	public void setNumObservations(int nObs) {
		this.numObservations = nObs;
	}
	
	/**
	 * @return the nonconformity measure
	 */
	public final INonconfMeasureRegression getNonconfMeasure(){
		return nonconfMeasure;
	}
	
	/**
	 * Sets the non conformity measure
	 * @param nonconfMeasure the new non conformity measure to use
	 */
	public final void setNonconfMeasure(INonconfMeasureRegression nonconfMeasure){
		assert(nonconfMeasure != null);
		logger.debug("Setting new nonconformity-measure: " + nonconfMeasure.getInfo());
		this.nonconfMeasure = nonconfMeasure;
	}
	
	/**
	 * Returns the calibration alphas
	 */
	public final List<Double> getAlphas(){
		return alphas;
	}
	
	/**
	 * Returns the lower bound for this regression problem
	 */
	public final double getLowerBound(){
		return lowerBound;
	}
	
	/**
	 * Returns the upper bound for this regression problem
	 */
	public final double getUpperBound(){
		return upperBound;
	}
	
	public abstract List<ICPRegressionResult> predictBatch(
		ISparseFeature[] x, List<Double> similaritiesForCalculation);
	
	public abstract AbstractIcpRegressor copy();
	
	public abstract void saveStreams(OutputStream yOS, OutputStream epsOS, OutputStream alphaOS, OutputStream nonconfOS) 
			throws IOException, IllegalAccessException;
	
	public abstract void loadStreams(InputStream yIS, InputStream epsIS, InputStream alphaIS, InputStream nonconfIS) 
			throws IOException;
	
	/**
	 * Predict the regression value for a single observation.
	 * @param x the observation to predict
	 * @return an icp regression result object
	 * (see {@link ICPRegressionResult} for details)
	 */
	public final ICPRegressionResult predict(ISparseFeature[] x){
		// Reuses the batch path with an empty similarity list and keeps only the first result, so
		// predictBatch must return at least one result for the observation.
		return predictBatch(x, new ArrayList<Double>()).get(0);
	}
	
	/**
	 * <pre>
	 * Saves the calibration alphas to a stream, structure of calib vector:
	 *  
	 *  Line 1: <alphas vector>
	 *  Line 2-3: lower and upper bound
	 * </pre>
	 * @param toWriteTo the stream to write to
	 */
	public final void writeAlphas(OutputStream toWriteTo) throws IOException {
		// The stream is written as one JSON array line followed by one line per bound. Closing the
		// writer also closes the caller's stream, so nothing more can be written to it afterwards.
		ObjectMapper objectMapper = new ObjectMapper();
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(toWriteTo));

		StringWriter sw = new StringWriter();
		objectMapper.writeValue(sw, alphas);
		bw.write(sw.getBuffer().toString());
		bw.write("\n" + lowerBound);
		bw.write("\n" + upperBound);
		bw.write("\n");
		bw.close();
		logger.debug("Wrote alphas to stream");
	}
	
	/**
	 * Reads the calibration alphas and the bounds from a stream
	 */
	public final void readAlphas(InputStream fromReadStream) throws IOException {
		ObjectMapper objectMapper = new ObjectMapper();
		BufferedReader br = new BufferedReader(new InputStreamReader(fromReadStream));
		// The three lines must come in the order writeAlphas produces. If a bound line is missing,
		// readLine returns null and Double.parseDouble throws a NullPointerException after the
		// alphas have already been replaced.
		String alphasLine = br.readLine();
		String lowBoundLine = br.readLine();
		String highBoundLine = br.readLine();
		// Deserialises into a raw ArrayList, so element types come from Jackson's default number
		// mapping rather than being checked against Double.
		alphas =  objectMapper.readValue(alphasLine, ArrayList.class);
		lowerBound = Double.parseDouble(lowBoundLine);
		upperBound = Double.parseDouble(highBoundLine);
		br.close();
		logger.debug("Loaded alphas from stream");
	}

	@Override
	public GradientResult calculateGradient(ISparseFeature[] x) {
		return calculateGradient(x, stepsize);
	}
	
	@Override
	public GradientResult calculateGradient(ISparseFeature[] x, double delta)  {
		SparseFeature[] g = new SparseFeature[x.length];
		ICPRegressionResult icpResult = predict(x);
		double y_hat = icpResult.getY_hat();
		for (int i=0; i < x.length; i++) {
			ISparseFeature temp = x[i];
			x[i] = new SparseFeature(temp.getIndex(), x[i].getValue() + delta);
			double mpUpl = predict(x).getY_hat();
			logger.trace("index: " + i + ", mpHat: " + mpUpl);
			g[i] = new SparseFeature(x[i].getIndex(), (mpUpl - y_hat) / delta);
			// Restoring the original feature here means every later feature is perturbed alone,
			// not cumulatively.
			x[i] = temp;
		}
		if(logger.isTraceEnabled())
			logger.trace("ICPRegression gradient: " + Arrays.asList(g));
		// The returned value is the unperturbed prediction computed before the loop.
		return new GradientResult(g, ((ICPRegressionResult)icpResult).y_hat);
	}
	
	/**
	 * Calculate a set of intervals, specific to this model
	 * 
	 * Calculate the intervals for desired <code>confidences</code>, given the 
	 * predicted value <code>nprHat</code>.
	 * 
	 * @param nprHat the value passed on to the nonconformity measure
	 * @param confidences the confidences to create intervals for
	 * @return a map of intervals, where the key is the confidence, or null if no confidences were given
	 */
	public final Map<Double,Double> calculateIntervals(double nprHat, List<Double> confidences) {
		if(confidences == null)
			return null;
		Map<Double,Double> intervals = new HashMap<Double,Double>();

		// Each confidence selects the alpha at position round(confidence * size). For example, 0.8
		// with 10 alphas gives index 8; 1.0 gives 10, which the next line clamps to 9. Confidences
		// that map to the same key overwrite each other in the map.
		for(double quantile : confidences) {
			int calibStartIndex = (int)Math.round(quantile * alphas.size());
			// The index is clamped only from above; a confidence small enough to round to a
			// negative index makes alphas.get throw.
			calibStartIndex = calibStartIndex >= alphas.size() ? alphas.size() -1 : calibStartIndex;
			double alpha = alphas.get(calibStartIndex);

			// The measure decides how the selected alpha and nprHat combine into the interval
			// value stored for this confidence.
			double tempInt = nonconfMeasure.calculateInterval(alpha, nprHat);

			intervals.put(quantile, tempInt);
		}
		return intervals;
	}
	
	@Override
	public void fromJarFile(DataSource dataSource, String baseName, IEncryptionSpec encSpec) 
											throws IOException, IllegalAccessException{
		// Read the model
		InputStream yIS = null, epsIS = null, alphaIS = null, nonconfIS = null;
		
		try {
			yIS = new BufferedInputStream(dataSource.getInputStream(baseName + ".y"));
			
			if((baseName + ".e") != null)
				epsIS = new BufferedInputStream(dataSource.getInputStream(baseName + ".e"));
			
			alphaIS = new BufferedInputStream(dataSource.getInputStream(baseName + ".alphas"));
			nonconfIS = new BufferedInputStream(dataSource.getInputStream(baseName + ".nonconf.measure"));
			// Only the .y stream is probed for encryption, and the same spec then decrypts all
			// four streams.
			boolean isEnc = BaseEncryptionSpec.isEncrypted(yIS);
			if(isEnc && encSpec == null) {
				throw new IllegalAccessException("The model is encrypted and you have not supplied a decryption key");
			}
			if(isEnc) {
				try {
					loadStreams(encSpec.decryptStream(yIS), encSpec.decryptStream(epsIS), 
								encSpec.decryptStream(alphaIS), encSpec.decryptStream(nonconfIS));
				} catch (IllegalArgumentException e) {
					logger.debug("The model was encrypted with a different key", e);
					throw new IllegalAccessException("The model is encrypted with a different key then the supplied one");
				}
			} else {
				loadStreams(ICPDataset.toReadableStream(yIS), ICPDataset.toReadableStream(epsIS), ICPDataset.toReadableStream(alphaIS), ICPDataset.toReadableStream(nonconfIS));
			}
		} catch (IOException e) {
			throw new IOException("There was no nonconformity measure in the model file, "
					+ "this model is binary incompatible with the current version of cpsign", e);
		} finally {
			if(yIS != null)
				yIS.close();
			if(epsIS != null)
				epsIS.close();
			if(alphaIS != null)
				alphaIS.close();
			if(nonconfIS != null)
				nonconfIS.close();
		}
	}
	
	@Override
	public void fromFiles(String baseName, IEncryptionSpec encSpec) throws IOException, IllegalAccessException {
		File yFile = new File(baseName + ".y");
		// A missing .y file is reported before any stream is opened, so nothing needs closing on
		// this path.
		if(!yFile.exists()){
			logger.debug("There was no y-model file");
			throw new IOException("Could not load model from file, it is corrupted or not of any supported type");
		}
			
		InputStream yIS = null, epsIS = null, alphaIS = null, nonconfIS = null;
		try {
			yIS = new BufferedInputStream(new FileInputStream(baseName + ".y"));
			File epsFile = new File(baseName + ".e");
			// The .e file is optional here; when it is absent, epsIS stays null and is passed on
			// as such.
			if (epsFile.exists()){
				epsIS = new BufferedInputStream(new FileInputStream(epsFile));
			}
			
			alphaIS = new BufferedInputStream(new FileInputStream(baseName + ".alphas"));
			nonconfIS = new BufferedInputStream(new FileInputStream(baseName + ".nonconf.measure"));
			boolean isEnc = BaseEncryptionSpec.isEncrypted(yIS);
			if(isEnc && encSpec == null) {
				throw new IllegalAccessException("The model is encrypted and you have not supplied a decryption key");
			}
			if(isEnc) {
				try {
					loadStreams(encSpec.decryptStream(yIS), encSpec.decryptStream(epsIS), 
								encSpec.decryptStream(alphaIS), encSpec.decryptStream(nonconfIS));
				} catch (IllegalArgumentException e) {
					logger.debug("The model was encrypted with a different key", e);
					throw new IllegalAccessException("The model is encrypted with a different key then the supplied one");
				}
			} else {
				loadStreams(ICPDataset.toReadableStream(yIS), ICPDataset.toReadableStream(epsIS), ICPDataset.toReadableStream(alphaIS), ICPDataset.toReadableStream(nonconfIS));
			}
		} finally {
			if(yIS != null)
				yIS.close();
			if(epsIS != null)
				epsIS.close();
			if(alphaIS != null)
				alphaIS.close();
			if(nonconfIS != null)
				nonconfIS.close();
		}
	}
	
	@Override
	public void save(String baseName) throws IOException, IllegalAccessException {
		// Try-with-resources closes all four files after saveStreams returns or throws, which
		// flushes the buffers. An .e file is created even if saveStreams writes nothing to it.
		try (
				OutputStream yOS = new BufferedOutputStream(new FileOutputStream(baseName + ".y"));
				OutputStream epsOS = new BufferedOutputStream(new FileOutputStream(baseName + ".e"));
				OutputStream alphaOS = new BufferedOutputStream(new FileOutputStream(baseName + ".alphas"));
				OutputStream nonconOS = new BufferedOutputStream(new FileOutputStream(baseName + ".nonconf.measure"));){
			logger.debug("Saving model in plain text to file: " + baseName);
			saveStreams(yOS, epsOS, alphaOS, nonconOS);
		}
	}
	
	@Override
	public void saveCompressed(String baseName) throws IOException, IllegalAccessException {
		// Closing each buffered stream also closes its GZIPOutputStream, which writes the gzip
		// trailer; without that close the compressed files would be truncated.
		try (
				OutputStream yOS = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(baseName + ".y")));
				OutputStream epsOS = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(baseName + ".e")));
				OutputStream alphaOS = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(baseName + ".alphas")));
				OutputStream nonconOS = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(baseName + ".nonconf.measure")));){
			logger.debug("Saving model in compressed format to file: " + baseName);
			saveStreams(yOS, epsOS, alphaOS, nonconOS);
		}
	}
	
	@Override
	public void saveEncrypted(String baseName, IEncryptionSpec encSpec) throws IOException, IllegalAccessException {
		try (
				OutputStream yOS = new BufferedOutputStream(new FileOutputStream(baseName + ".y"));
				OutputStream epsOS = new BufferedOutputStream(new FileOutputStream(baseName + ".e"));
				OutputStream alphaOS = new BufferedOutputStream(new FileOutputStream(baseName + ".alphas"));
				OutputStream nonconOS = new BufferedOutputStream(new FileOutputStream(baseName + ".nonconf.measure"));){
			logger.debug("Saving model in encrypted format to file: " + baseName);
			// The subclass writes through encrypting wrappers from encSpec, while the underlying
			// buffered file streams are still the ones closed by try-with-resources.
			saveStreams(
					encSpec.encryptStream(yOS), 
					encSpec.encryptStream(epsOS), 
					encSpec.encryptStream(alphaOS),
					encSpec.encryptStream(nonconOS));
		}
	}

}

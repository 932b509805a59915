/*
 * Wraps one conformal learner (ACP/CCP classification, ACP regression or TCP) together with the
 * Problem it trains on. Callers can train it, predict on sparse feature lists, cross-validate, and
 * save or load it as a zip bundle. Training, cross-validation, Mondrian prediction, saving and
 * property export all act on the learner getLearner picks, checking classification, then
 * regression, then TCP. Loading goes through addLoaded, which either adopts the learners of a
 * bundle or merges them into the current one. Saving stages the learner's files or the TCP records
 * in a temporary directory and zips them after a JSON properties entry. The static toSparse
 * helpers build the 1-based feature lists that the predict methods take.
 */
package com.rennevik.modeling.sparsepredictor;

import com.rennevik.modeling.OSGiSaveableModel;
import com.rennevik.modeling.commons.ModelVersion;
import com.rennevik.modeling.commons.auth.InvalidLicenseException;
import com.rennevik.modeling.data.DataRecord;
import com.rennevik.modeling.data.Dataset;
import com.rennevik.modeling.data.Problem;
import com.rennevik.modeling.data.SparseFeature;
import com.rennevik.modeling.data.SparseFeatureImpl;
import com.rennevik.modeling.encryption.EncryptionSpecification;
import com.rennevik.modeling.io.DataSource;
import com.rennevik.modeling.io.bndTools.BNDLoader;
import com.rennevik.modeling.ml.CVResult;
import com.rennevik.modeling.ml.base.Learner;
import com.rennevik.modeling.ml.cp.CPClassificationModel;
import com.rennevik.modeling.ml.cp.CPRegressionResult;
import com.rennevik.modeling.ml.cp.acp.ACPClassification;
import com.rennevik.modeling.ml.cp.acp.ACPModel;
import com.rennevik.modeling.ml.cp.acp.ACPRegression;
import com.rennevik.modeling.ml.cp.tcp.TCPModel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A predictor on sparse feature vectors, wrapping an ACP/CCP classification or
 * regression model or a TCP classification model. It holds the {@link Problem}
 * the model is trained on and is saved as a model bundle that
 * {@link BNDLoader} reads back.
 */
public class SparseModelPredictor implements SparsePredictor, OSGiSaveableModel {

	private static final Logger logger = LoggerFactory.getLogger(SparseModelPredictor.class);

	/**
	 * Zip entry holding the JSON object with "parameters" and "resources"; writeBundle always
	 * writes it first, ahead of the staged model files.
	 */
	private static final String PROPERTIES_ENTRY = "cpsign.json";
	/**
	 * Bundle path prefix for the ICP files an ACPModel writes; the same string is stored in the
	 * resources under "models.trained.location".
	 */
	private static final String ICP_LOCATION = "models/icp";
	/**
	 * Bundle path of the single records file written for a learner that is not an ACPModel; stored
	 * in the resources under "data.modelAndCalibFile".
	 */
	private static final String RECORDS_LOCATION = "data/records";

	private final PredictorType type;
	/**
	 * Each public constructor sets one of these three; after addLoaded adopts a bundle all three
	 * are copied from it, and getLearner checks them in this order.
	 */
	private ACPClassification classificationModel;
	private ACPRegression regressionModel;
	private TCPModel tcpModel;
	/**
	 * Starts as an empty Problem and cannot become null, since setProblem rejects null and the
	 * copy constructor takes another predictor's non-null Problem; train, crossValidate and
	 * writeBundle all read it.
	 */
	private Problem problem = new Problem();
	/**
	 * Set true by addLoaded, false by a successful train, or directly through setLoaded; the copy
	 * constructor carries it over.
	 */
	private boolean loaded = false;

	/**
	 * Metadata that getProperties writes into the bundle when non-null; addLoaded fills each only
	 * while it is still null, so the first loaded bundle that has a value keeps it.
	 */
	private String modelName;
	private ModelVersion modelVersion;
	private String modelCategory;

	/**
	 * The model may be null; requireLearner then fails with IllegalAccessException on the first
	 * operation that needs a learner.
	 */
	public SparseModelPredictor(PredictorType type, ACPClassification model) {
		this.type = type;
		this.classificationModel = model;
	}

	public SparseModelPredictor(PredictorType type, ACPRegression model) {
		this.type = type;
		this.regressionModel = model;
	}

	public SparseModelPredictor(PredictorType type, TCPModel model) {
		this.type = type;
		this.tcpModel = model;
	}

	/**
	 * Shallow copy: the learners, the Problem and the metadata objects are shared by reference, so
	 * training or merging through either predictor changes the learner both hold.
	 */
	protected SparseModelPredictor(SparseModelPredictor other) {
		this.type = other.type;
		this.classificationModel = other.classificationModel;
		this.regressionModel = other.regressionModel;
		this.tcpModel = other.tcpModel;
		this.problem = other.problem;
		this.loaded = other.loaded;
		this.modelName = other.modelName;
		this.modelVersion = other.modelVersion;
		this.modelCategory = other.modelCategory;
	}

	// ---------------------------------------------------------------------
	// Sparse vectors
	// ---------------------------------------------------------------------

	/**
	 * Sparse form of a dense vector: the non-zero values, with 1-based indices
	 * (LibSVM numbering).
	 */
	public static List<SparseFeature> toSparse(double[] dense) throws IllegalArgumentException {
		if (dense == null)
			throw new IllegalArgumentException("Feature vector cannot be null");
		// Example: {0, 2.5, 0, -1} gives features (2, 2.5) and (4, -1); an empty or all-zero array
		// gives an empty list, while NaN, being unequal to 0, is kept.
		List<SparseFeature> sparse = new ArrayList<>();
		for (int i = 0; i < dense.length; i++) {
			if (dense[i] != 0)
				sparse.add(new SparseFeatureImpl(i + 1, dense[i]));
		}
		return sparse;
	}

	/**
	 * Sparse vector from index and value arrays, ordered by index.
	 */
	public static List<SparseFeature> toSparse(int[] indices, double[] values) throws IllegalArgumentException {
		// A null array and a length mismatch both raise the same length message.
		if (indices == null || values == null || indices.length != values.length)
			throw new IllegalArgumentException("Indices and values must be of the same length");
		List<SparseFeature> sparse = new ArrayList<>(indices.length);
		for (int i = 0; i < indices.length; i++) {
			// Index 0 or below is refused, keeping the same 1-based numbering as the dense form.
			if (indices[i] < 1)
				throw new IllegalArgumentException("Feature indices must start at 1, got: " + indices[i]);
			sparse.add(new SparseFeatureImpl(indices[i], values[i]));
		}
		// List.sort is stable, so duplicate indices are kept in input order, not merged. Example:
		// indices {5, 2} with values {0.1, 0.3} give (2, 0.3), (5, 0.1).
		sparse.sort(Comparator.comparingInt(SparseFeature::getIndex));
		return sparse;
	}

	/**
	 * Sparse vector from a line in LibSVM format ("label idx:val idx:val ...").
	 */
	public static List<SparseFeature> toSparse(String libSvmLine) throws IllegalArgumentException {
		// The whole line, label included, is parsed as a record and only its features are
		// returned, so the label is dropped; a null line is passed on as null.
		return DataRecord.fromString(libSvmLine == null ? null : libSvmLine.trim()).getFeatures();
	}

	// ---------------------------------------------------------------------
	// Model access
	// ---------------------------------------------------------------------

	public ACPClassification getClassificationModel() {
		return classificationModel;
	}

	public ACPRegression getRegressionModel() {
		return regressionModel;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	/**
	 * If more than one field is set, classification shadows regression and regression shadows TCP;
	 * null when none is set.
	 */
	private Learner getLearner() {
		if (classificationModel != null)
			return classificationModel;
		if (regressionModel != null)
			return regressionModel;
		return tcpModel;
	}

	/**
	 * Turns the no-model case into a checked IllegalAccessException for every operation that goes
	 * through the learner.
	 */
	private Learner requireLearner() throws IllegalAccessException {
		Learner learner = getLearner();
		if (learner == null)
			throw new IllegalAccessException("No model set for the sparse predictor");
		return learner;
	}

	// ---------------------------------------------------------------------
	// Data
	// ---------------------------------------------------------------------

	public void loadSparseRecords(InputStream csvStream) throws IOException, IllegalAccessException {
		// Records go into the dataset of the current Problem, so a later setProblem leaves them
		// behind with the replaced Problem.
		problem.getDataset().readRecordsFromStream(csvStream);
	}

	public Problem getProblem() throws IllegalAccessException {
		return problem;
	}

	public void setProblem(Problem p) throws IllegalArgumentException, IllegalAccessException {
		if (p == null)
			throw new IllegalArgumentException("Problem cannot be null");
		this.problem = p;
	}

	// ---------------------------------------------------------------------
	// Training and prediction
	// ---------------------------------------------------------------------

	public void train() throws IllegalAccessException, IllegalArgumentException {
		// Trains on the whole current Problem; the flag is reset only after train returns, so an
		// exception leaves it as it was.
		requireLearner().train(problem);
		loaded = false;
	}

	public double[] predictMondrian(List<SparseFeature> sparseFeatures) throws IllegalAccessException {
		Learner learner = requireLearner();
		// The check is on the interface, not on a field, so whichever learner getLearner picks is
		// accepted if it implements CPClassificationModel.
		if (!(learner instanceof CPClassificationModel))
			throw new IllegalAccessException("The sparse predictor is not a classification predictor");
		return ((CPClassificationModel) learner).predict(sparseFeatures);
	}

	public List<CPRegressionResult> predict(List<SparseFeature> sparseFeatures, List<Double> valueRatios)
			throws IllegalAccessException {
		// Regression prediction bypasses getLearner and checks the regression field directly, so
		// it works even when a classification model is also set.
		if (regressionModel == null)
			throw new IllegalAccessException("The sparse predictor is not a regression predictor");
		return regressionModel.predict(sparseFeatures, valueRatios);
	}

	public List<CPRegressionResult> predictDistances(List<SparseFeature> sparseFeatures, List<Double> valueRatios)
			throws IllegalAccessException {
		// Same guard as predict; both arguments go to the regression model unchanged.
		if (regressionModel == null)
			throw new IllegalAccessException("The sparse predictor is not a regression predictor");
		return regressionModel.predictDistances(sparseFeatures, valueRatios);
	}

	public CVResult crossValidate(int folds, int repeats, double testSize, double significance)
			throws IllegalAccessException, IllegalArgumentException {
		// Cross-validation runs on the current Problem; the four arguments are passed through
		// unchecked here.
		return requireLearner().crossValidate(problem, folds, repeats, testSize, significance);
	}

	// ---------------------------------------------------------------------
	// Loading
	// ---------------------------------------------------------------------

	protected void addModelImpl(InputStream modelStream, EncryptionSpecification spec)
			throws IOException, IllegalAccessException, InvalidKeyException, IllegalArgumentException {
		if (modelStream == null)
			throw new IllegalArgumentException("Model stream cannot be null");
		// The bundle is a zip; its entries are held in memory and served to the loader
		final Map<String, byte[]> entries = new HashMap<>();
		// Closing the ZipInputStream at the end of this block also closes the caller's
		// modelStream.
		try (ZipInputStream zip = new ZipInputStream(modelStream)) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				// Directory entries are skipped; when a name repeats, the later entry's bytes
				// replace the earlier ones in the map.
				if (!entry.isDirectory())
					entries.put(entry.getName(), IOUtils.toByteArray(zip));
			}
		}
		// The anonymous DataSource serves bundle entries by name from the in-memory map;
		// getInputStream throws IOException for an unknown name, while hasEntry answers the same
		// question without throwing.
		addLoaded(BNDLoader.loadModel(new DataSource() {
			@Override
			public InputStream getInputStream(String resource) throws IOException {
				byte[] bytes = entries.get(resource);
				if (bytes == null)
					throw new IOException("No entry " + resource + " in the model");
				// Each call returns a fresh stream over the stored bytes, so the same entry can be
				// read more than once.
				return new ByteArrayInputStream(bytes);
			}

			@Override
			public boolean hasEntry(String resource) {
				return entries.containsKey(resource);
			}
		}, spec));
	}

	protected void addModelImpl(URI uri, EncryptionSpecification spec)
			throws IOException, IllegalAccessException, InvalidKeyException, IllegalArgumentException {
		// BNDLoader reads from the URI itself; the result then takes the same adopt-or-merge path
		// as the stream variant.
		addLoaded(BNDLoader.loadModel(uri, spec));
	}

	/**
	 * Adopt-or-merge: with no learner yet, all three learner fields are taken from the loaded
	 * predictor; otherwise the loaded learner is merged into the current one with mergeFrom.
	 * Example: loading two ACP bundles in turn adopts the first one's ACP and merges the second's
	 * into it.
	 */
	private void addLoaded(OSGiSaveableModel m) throws IllegalArgumentException {
		// A loaded model of any other kind is refused before this predictor is changed.
		if (!(m instanceof SparseModelPredictor))
			throw new IllegalArgumentException("The model is not a sparse predictor");
		SparseModelPredictor other = (SparseModelPredictor) m;
		if (getLearner() == null) {
			classificationModel = other.classificationModel;
			regressionModel = other.regressionModel;
			tcpModel = other.tcpModel;
		} else {
			getLearner().mergeFrom(other.getLearner());
		}
		// Records are joined only when the loaded predictor holds a TCP model, matching
		// writeBundle, which stores records only for learners that are not ACPModel; other bundles
		// leave the Problem untouched.
		if (other.tcpModel != null)
			problem.joinShallow(other.problem);
		if (modelName == null)
			modelName = other.modelName;
		if (modelVersion == null)
			modelVersion = other.modelVersion;
		if (modelCategory == null)
			modelCategory = other.modelCategory;
		loaded = true;
	}

	// ---------------------------------------------------------------------
	// Saving
	// ---------------------------------------------------------------------

	@Override
	public void saveModel(File outputFile, boolean compress)
			throws IllegalAccessException, IOException, InvalidLicenseException {
		// The file stream is closed here, after writeBundle has finished the zip without closing
		// it.
		try (OutputStream os = new FileOutputStream(outputFile)) {
			saveModel(os, compress);
		}
	}

	@Override
	public void saveModel(OutputStream os, boolean compress)
			throws IllegalAccessException, IOException, InvalidLicenseException {
		// A null spec selects the plaintext path; the checked InvalidKeyException is rethrown as
		// IOException carrying its message, to fit the declared exceptions.
		try {
			writeBundle(os, compress, null);
		} catch (InvalidKeyException e) {
			// Only thrown when encrypting
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public void saveModelEncrypted(OutputStream os, EncryptionSpecification spec)
			throws IllegalAccessException, IOException, InvalidLicenseException, InvalidKeyException {
		// A null spec is refused up front, because writeBundle reads null as "write plaintext".
		if (spec == null)
			throw new InvalidKeyException("Cannot encrypt without an EncryptionSpecification");
		writeBundle(os, false, spec);
	}

	@Override
	public void saveModelEncrypted(File outputFile, EncryptionSpecification spec)
			throws IllegalAccessException, IOException, InvalidLicenseException, InvalidKeyException {
		try (OutputStream os = new FileOutputStream(outputFile)) {
			saveModelEncrypted(os, spec);
		}
	}

	/**
	 * Writes the bundle BNDLoader reads: the properties entry, and either the ICP
	 * files of the trained ACP/CCP under {@value #ICP_LOCATION} or, for TCP, the
	 * records under {@value #RECORDS_LOCATION}. The stream is finished, not closed.
	 */
	@SuppressWarnings("unchecked")
	private void writeBundle(OutputStream os, boolean compress, EncryptionSpecification spec)
			throws IllegalAccessException, IOException, InvalidLicenseException, InvalidKeyException {
		// Fails before the temporary directory is created when no learner is set.
		Learner learner = requireLearner();
		JSONObject resources = new JSONObject();
		// Files are staged in a temporary directory, which the finally block deletes whether or
		// not writing succeeds.
		Path dir = Files.createTempDirectory("sparsepredictor");
		try {
			// The ACP learner writes its own files from this path prefix; only the parent
			// directory is created here.
			if (learner instanceof ACPModel) {
				File prefix = new File(dir.toFile(), ICP_LOCATION);
				prefix.getParentFile().mkdirs();
				if (spec != null)
					((ACPModel) learner).writeModelFilesEncrypted(prefix, spec);
				else
					((ACPModel) learner).writeModelFiles(prefix, compress);
				resources.put("models.trained.location", ICP_LOCATION);
			} else {
				// Any other learner is saved as its data: the main, modelling-only and
				// calibration-only records are concatenated, in that order, into one records file.
				File records = new File(dir.toFile(), RECORDS_LOCATION);
				records.getParentFile().mkdirs();
				// Copied first so the addAll calls below do not change the Problem's own record
				// list.
				List<DataRecord> all = new ArrayList<>(problem.getDataset().getRecords());
				all.addAll(problem.getModelingExclusiveDataset().getRecords());
				all.addAll(problem.getCalibrationExclusiveDataset().getRecords());
				try (OutputStream out = new FileOutputStream(records)) {
					if (spec != null)
						new Dataset(all).writeRecordsToStream(out, spec);
					else
						new Dataset(all).writeRecordsToStream(out, compress);
				}
				resources.put("data.modelAndCalibFile", RECORDS_LOCATION);
			}

			JSONObject bundle = new JSONObject();
			// getProperties requires the learner again and adds the model metadata.
			bundle.put("parameters", getProperties());
			bundle.put("resources", resources);

			// The ZipOutputStream is never closed, since that would close the caller's stream;
			// finish writes the zip's central directory and leaves os open.
			ZipOutputStream zip = new ZipOutputStream(os);
			zip.putNextEntry(new ZipEntry(PROPERTIES_ENTRY));
			zip.write(bundle.toJSONString().getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			List<Path> files;
			try (Stream<Path> walk = Files.walk(dir)) {
				// Sorting the walked paths fixes the entry order of the bundle from run to run.
				files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
			}
			for (Path f : files) {
				// Entry names are relative to the temporary directory and use '/' whatever the
				// platform separator, as zip names require.
				zip.putNextEntry(new ZipEntry(dir.relativize(f).toString().replace(File.separatorChar, '/')));
				Files.copy(f, zip);
				zip.closeEntry();
			}
			zip.finish();
			zip.flush();
			// The logged count covers the staged files only, not the properties entry.
			logger.debug("Saved sparse predictor of type " + type + " with " + files.size() + " data entries");
		} finally {
			FileUtils.deleteQuietly(dir.toFile());
		}
	}

	// ---------------------------------------------------------------------
	// OSGiSaveableModel
	// ---------------------------------------------------------------------

	@SuppressWarnings("unchecked")
	@Override
	public JSONObject getProperties() throws IllegalAccessException {
		// The learner's properties are extended with the sparse-predictor flag and each metadata
		// value that is set; a null value leaves its key out.
		JSONObject props = requireLearner().getProperties();
		props.put("isSparsePredictor", true);
		if (modelName != null)
			props.put("model.name", modelName);
		if (modelVersion != null)
			props.put("model.version", modelVersion.toString());
		if (modelCategory != null)
			props.put("model.category", modelCategory);
		return props;
	}

	@Override
	public String getModelName() {
		return modelName;
	}

	@Override
	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	@Override
	public ModelVersion getModelVersion() {
		return modelVersion;
	}

	@Override
	public void setModelVersion(ModelVersion version) {
		this.modelVersion = version;
	}

	@Override
	public String getModelCategory() {
		return modelCategory;
	}

	@Override
	public void setModelCategory(String category) {
		this.modelCategory = category;
	}
}

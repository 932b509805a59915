/*
 * Provides the state and behaviour that signature-based predictors share: one SignaturesProblem
 * with signatures and records, the model name, version and category, and two percentiles that
 * scale atom gradients. Data loading, signature access, writing and cross-validation go to the
 * problem, and the prediction model comes from getPredictionModel. predictSignificantSignature and
 * computePercentiles both build on computeAtomGradient. computePercentiles, or the setters, must
 * run first for scaling to use percentiles; otherwise each molecule is scaled by its own largest
 * absolute value.
 */
package com.rennevik.modeling.cheminf;

import com.rennevik.modeling.OSGiSaveableModel;
import com.rennevik.modeling.cheminf.signatures.SignaturesGenerator;
import com.rennevik.modeling.commons.ModelVersion;
import com.rennevik.modeling.commons.MoleculePreparer;
import com.rennevik.modeling.commons.auth.InvalidLicenseException;
import com.rennevik.modeling.commons.auth.LicenseChecker;
import com.rennevik.modeling.data.Problem;
import com.rennevik.modeling.data.SparseFeature;
import com.rennevik.modeling.data.SparseFeatureImpl;
import com.rennevik.modeling.encryption.EncryptionSpecification;
import com.rennevik.modeling.io.bndTools.BNDLoader;
import com.rennevik.modeling.io.bndTools.BundleWriter;
import com.rennevik.modeling.io.chemreader.MolReaderFactory;
import com.rennevik.modeling.ml.CVResult;
import com.rennevik.modeling.ml.GradientResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.javatuples.Pair;
import org.json.simple.JSONObject;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the signatures predictors: holds the SignaturesProblem (signatures and records), the
 * model meta data and the percentiles used to scale atom gradients, and implements what the
 * classification and regression predictors share.
 */
public abstract class CpPredictor implements SignaturesPredictor {

	private static final Logger logger = LoggerFactory.getLogger(CpPredictor.class);

	/** Percentiles of the atom gradients taken as the ends of the [-1,1] scale */
	private static final double LOW_PERCENTILE = 0.01, HIGH_PERCENTILE = 0.99;

	/**
	 * setProblem(SignaturesProblem) replaces this object outright. setProblem(Problem),
	 * fromChemFile and fromPrecomputed fill it in place.
	 */
	private SignaturesProblem problem;
	private String modelName;
	private ModelVersion modelVersion;
	private String modelCategory;

	/**
	 * Both stay null until computePercentiles or the setters fill them; scale and getProperties
	 * treat null as absent.
	 */
	protected Double lowPercentile;
	protected Double highPercentile;

	public CpPredictor() {
		problem = new SignaturesProblem();
	}

	/**
	 * Name that getProperties reports when no model name is set or the set name is empty.
	 */
	protected abstract String getDefaultModelName();

	protected SignaturesProblem getProbInternal() {
		return problem;
	}

	protected List<SparseFeature> moleculeToSparseFeatures(IAtomContainer mol) throws CDKException, IllegalAccessException {
		// Refuses to convert while the problem holds no signatures and reports this as
		// IllegalAccessException.
		if (problem.getSignatures() == null || problem.getSignatures().isEmpty())
			throw new IllegalAccessException("No signatures in global list");
		return problem.convertToSparseFeatures(mol);
	}

	protected void join(SignaturesProblem other) {
		problem.join(other);
	}

	/** Copies name, version and category from the other model where this one has none */
	protected void joinBasicInfo(OSGiSaveableModel other) {
		// An empty name or category counts as missing and is replaced; a non-empty value here is
		// never overwritten.
		if ((modelName == null || modelName.isEmpty()) && other.getModelName() != null)
			modelName = other.getModelName();
		if (modelVersion == null && other.getModelVersion() != null)
			modelVersion = other.getModelVersion();
		if ((modelCategory == null || modelCategory.isEmpty()) && other.getModelCategory() != null)
			modelCategory = other.getModelCategory();
	}

	// ---- data ----

	public void fromChemFile(URI uri, String endpoint) throws IllegalArgumentException, IOException, IllegalAccessException {
		// Every fromChemFile overload loads into the existing problem rather than replacing it.
		problem.fromChemFile(uri, endpoint);
	}

	public void fromChemFile(URI uri, String endpoint, Problem.RecordType type) throws IllegalArgumentException, IOException, IllegalAccessException {
		problem.fromChemFile(uri, endpoint, type);
	}

	public void fromChemFile(URI uri, String endpoint, List<String> labels) throws IllegalArgumentException, IOException, IllegalAccessException {
		problem.fromChemFile(uri, endpoint, labels);
	}

	public void fromChemFile(URI uri, String endpoint, List<String> labels, Problem.RecordType type) throws IllegalArgumentException, IOException, IllegalAccessException {
		problem.fromChemFile(uri, endpoint, labels, type);
	}

	@Override
	public void fromMolsIterator(Iterator<Pair<IAtomContainer, Double>> molecules) throws IllegalArgumentException, InvalidLicenseException {
		problem.fromMolsIterator(molecules);
	}

	@Override
	public void fromPrecomputed(InputStream signatures, InputStream dataset) throws IOException, IllegalAccessException {
		problem.readSignatures(signatures);
		problem.getDataset().readRecordsFromStream(dataset);
	}

	@Override
	public void fromPrecomputed(InputStream signatures, InputStream dataset, EncryptionSpecification decryptionConfig)
			throws IOException, IllegalAccessException, InvalidKeyException {
		problem.readSignatures(signatures, decryptionConfig);
		problem.getDataset().readRecordsFromStream(dataset, decryptionConfig);
	}

	@Override
	public void setSignaturesGenerator(SignaturesGenerator g) {
		problem.setSignaturesGenerator(g);
	}

	@Override
	public SignaturesGenerator getSignaturesGenerator() {
		return problem.getSignaturesGenerator();
	}

	@Override
	public Problem getProblem() throws InvalidLicenseException {
		// Calls LicenseChecker.checkLicense before handing out the problem, as
		// getSignaturesProblem and getSignatures also do; the setters do not.
		LicenseChecker.checkLicense();
		return problem;
	}

	@Override
	public void setProblem(SignaturesProblem trainingProblem) {
		problem = trainingProblem;
	}

	@Override
	public void setProblem(Problem trainingProblem) throws IllegalArgumentException {
		// Unlike the overload above, this keeps the current SignaturesProblem object and hands the
		// plain Problem to it.
		problem.setProblem(trainingProblem);
	}

	@Override
	public SignaturesProblem getSignaturesProblem() throws InvalidLicenseException {
		LicenseChecker.checkLicense();
		return problem;
	}

	@Override
	public List<String> getSignatures() throws InvalidLicenseException {
		LicenseChecker.checkLicense();
		return problem.getSignatures();
	}

	@Override
	public void setSignatures(List<String> signatures) {
		problem.setSignatures(signatures);
	}

	@Override
	public CVResult crossValidate(int folds, int repetitions, double ratio, double seed) throws IllegalAccessException, InvalidLicenseException {
		// Cross-validation runs on the whole held problem with the model from getPredictionModel.
		return getPredictionModel().crossValidate(problem, folds, repetitions, ratio, seed);
	}

	// ---- joining ----

	@Override
	public void join(OSGiSaveableModel model) throws IllegalArgumentException, IllegalAccessException {
		// In this class every model is rejected, so both addModel overloads fail here after
		// loading. A null model appears as null in the message.
		throw new IllegalArgumentException("Cannot join a model of type " + (model == null ? null : model.getClass().getSimpleName())
				+ " into a " + getClass().getSimpleName());
	}

	@Override
	public void addModel(URI source, EncryptionSpecification decryptionConfig) throws IOException, IllegalArgumentException, IllegalAccessException, InvalidKeyException {
		join(BNDLoader.loadModel(source, decryptionConfig));
	}

	@Override
	public void addModel(InputStream in, EncryptionSpecification decryptionConfig) throws IOException, IllegalArgumentException, IllegalAccessException, InvalidKeyException {
		// The stream is written to a temporary jar so it can be loaded by URI. The file is deleted
		// in the finally block whether or not loading succeeds.
		File tmp = File.createTempFile("model", ".jar");
		try {
			FileUtils.copyInputStreamToFile(in, tmp);
			addModel(tmp.toURI(), decryptionConfig);
		} finally {
			FileUtils.deleteQuietly(tmp);
		}
	}

	// ---- significant signature and percentiles ----

	@Override
	public SignificantSignature predictSignificantSignature(IAtomContainer mol) throws CDKException, IllegalAccessException, InvalidLicenseException {
		LicenseChecker.checkLicense();
		List<String> signatures = problem.getSignatures();
		// Without signatures, the gradient's feature ids cannot be mapped back to signature text.
		if (signatures == null || signatures.isEmpty())
			throw new IllegalAccessException("No signatures in global list");
		AtomGradient ag = computeAtomGradient(mol);
		// With no gradient features, the result carries the placeholder signature "null", empty
		// atom maps and height -1. It holds the p-values when the model produced them and the
		// predicted value otherwise.
		if (ag.gradient.getGradient().isEmpty()) {
			if (ag.gradient.getPvals() != null)
				return new SignificantSignature("null", ag.gradient.getPvals(), new HashMap<>(), new HashMap<>(), -1);
			return new SignificantSignature("null", ag.gradient.getY_hat(), new HashMap<>(), new HashMap<>(), -1);
		}

		// The significant signature is the one with the largest absolute gradient
		SparseFeature max = null;
		for (SparseFeature f : ag.gradient.getGradient()) {
			// Only features with centre atoms in this molecule compete, so a gradient entry for a
			// signature the molecule lacks is never chosen. On a tie, the earlier feature is kept.
			if (ag.centerAtoms.containsKey(f.getIndex()) && (max == null || Math.abs(f.getValue()) > Math.abs(max.getValue())))
				max = f;
		}
		if (max == null)
			throw new IllegalAccessException("The gradient holds no signature of the molecule");
		// Signature ids are one-based against the signature list, so id 1 names signatures.get(0).
		String topSignature = signatures.get(max.getIndex() - 1);
		// startHeights keeps the first height at which this id was found. Heights are visited
		// upwards, so this is the lowest one.
		int height = ag.startHeights.get(max.getIndex());
		double[] pvals = ag.gradient.getPvals();
		// Class 0 is marked only when there are at least two p-values and the first is strictly
		// larger. Regression results, which have no p-values, and ties mark class 1. For example,
		// p-values {0.7, 0.2} give 0.
		int selectedClass = (pvals != null && pvals.length > 1 && pvals[0] > pvals[1]) ? 0 : 1;

		// Atoms within 'height' bonds of each center atom of the significant signature
		Map<Integer, Integer> atomValuesSS = new HashMap<>();
		// Breadth-first expansion from each centre atom. Each round moves one bond outwards, so
		// height 2 marks the centre, its neighbours and their neighbours.
		for (int center : ag.centerAtoms.get(max.getIndex())) {
			List<Integer> shell = new ArrayList<>();
			shell.add(center);
			atomValuesSS.put(center, selectedClass);
			for (int i = 0; i < height; i++) {
				List<Integer> next = new ArrayList<>();
				for (int atomIndex : shell) {
					for (IAtom a : mol.getConnectedAtomsList(mol.getAtom(atomIndex))) {
						int idx = mol.indexOf(a);
						// Atoms already marked are not queued again, so an atom reachable from two
						// shell atoms is expanded only once in the next round.
						if (!atomValuesSS.containsKey(idx))
							next.add(idx);
						atomValuesSS.put(idx, selectedClass);
					}
				}
				shell = next;
			}
		}

		// The summed gradients from computeAtomGradient are brought into [-1,1] by scale.
		Map<Integer, Double> atomValues = scale(ag.atomValues);
		logger.debug("Significant signature: {} height={}", topSignature, height);
		if (pvals != null)
			return new SignificantSignature(topSignature, pvals, atomValues, atomValuesSS, height);
		return new SignificantSignature(topSignature, ag.gradient.getY_hat(), atomValues, atomValuesSS, height);
	}

	@Override
	public void computePercentiles(URI signaturesSource, int maxNumMolecules) throws IllegalAccessException, IOException {
		Iterator<IAtomContainer> mols = MolReaderFactory.getIterator(signaturesSource);
		List<Double> values = new ArrayList<>();
		// count grows only for molecules whose gradient was computed, so maxNumMolecules limits
		// the molecules used, not the molecules read.
		int count = 0;
		while (mols.hasNext() && count < maxNumMolecules) {
			IAtomContainer mol = mols.next();
			try {
				values.addAll(computeAtomGradient(mol).atomValues.values());
				count++;
			} catch (CDKException e) {
				// A molecule that fails with CDKException is skipped. An IllegalAccessException
				// from the model still ends the whole call.
				logger.debug("Skipped molecule when computing percentiles", e);
			}
		}
		if (values.isEmpty())
			throw new IllegalArgumentException("No molecules could be used for computing percentiles");
		Collections.sort(values);
		// Nearest-rank percentiles over all atom values of all molecules, sorted. With 101 values,
		// low is values.get(1), from floor(0.01*100), and high is values.get(99), from
		// ceil(0.99*100). With a single value, both are that value.
		lowPercentile = values.get((int) Math.floor(LOW_PERCENTILE * (values.size() - 1)));
		highPercentile = values.get((int) Math.ceil(HIGH_PERCENTILE * (values.size() - 1)));
		logger.debug("Computed percentiles from {} molecules: low={}, high={}", count, lowPercentile, highPercentile);
	}

	/** Gradient of the molecule with, per signature id, its center atoms and lowest height, and per atom the summed gradient */
	private static class AtomGradient {
		GradientResult gradient;
		/**
		 * Signature id to the indices of the atoms whose signature at some height has that id,
		 * each atom listed once.
		 */
		Map<Integer, List<Integer>> centerAtoms = new HashMap<>();
		Map<Integer, Integer> startHeights = new HashMap<>();
		Map<Integer, Double> atomValues = new HashMap<>();
	}

	private AtomGradient computeAtomGradient(IAtomContainer mol) throws CDKException, IllegalAccessException {
		// MoleculePreparer.prepare is applied to the passed molecule itself, before any signature
		// is generated.
		MoleculePreparer.prepare(mol);
		Map<String, Integer> ids = problem.getSignature2ID();
		AtomGradient ag = new AtomGradient();
		Map<Integer, Double> counts = new HashMap<>();
		// Every height from the start height to the end height inclusive contributes. Positions in
		// the generated list are taken as atom indices.
		for (int h = problem.getStartHeight(); h <= problem.getEndHeight(); h++) {
			List<String> atomSignatures = problem.getSignaturesGenerator().generateAtomSignatures(mol, h);
			for (int atom = 0; atom < atomSignatures.size(); atom++) {
				Integer id = ids.get(atomSignatures.get(atom));
				// A signature unknown to the problem has no id and adds nothing to features,
				// centres or heights.
				if (id == null)
					continue;
				ag.startHeights.putIfAbsent(id, h);
				List<Integer> centers = ag.centerAtoms.computeIfAbsent(id, k -> new ArrayList<>());
				if (!centers.contains(atom))
					centers.add(atom);
				// The feature value is the number of atom-and-height occurrences of the id: a
				// signature found on three atoms gives 3.0.
				counts.merge(id, 1.0, Double::sum);
			}
		}
		List<SparseFeature> features = new ArrayList<>();
		for (Map.Entry<Integer, Double> e : counts.entrySet())
			features.add(new SparseFeatureImpl(e.getKey(), e.getValue()));
		// Features reach calculateGradient in the natural order of SparseFeature.
		Collections.sort(features);
		ag.gradient = getPredictionModel().calculateGradient(features);
		// Each atom gets the sum of the gradients of the signatures centered on it
		for (SparseFeature f : ag.gradient.getGradient()) {
			List<Integer> centers = ag.centerAtoms.get(f.getIndex());
			// Gradient entries for ids with no centre atom in this molecule are skipped. For
			// example, id 7 centred on atoms 2 and 5 with gradient 0.3 adds 0.3 to each of atoms 2
			// and 5.
			if (centers == null)
				continue;
			for (int atom : centers)
				ag.atomValues.merge(atom, f.getValue(), Double::sum);
		}
		return ag;
	}

	/** Scales atom values into [-1,1]: positive ones by the high percentile, negative ones by the low one */
	private Map<Integer, Double> scale(Map<Integer, Double> raw) {
		// Only a positive high percentile and a negative low percentile are used. Otherwise that
		// side falls back to the molecule's own largest absolute raw value.
		double high = (highPercentile != null && highPercentile > 0) ? highPercentile : 0;
		double low = (lowPercentile != null && lowPercentile < 0) ? -lowPercentile : 0;
		double maxAbs = 0;
		for (double v : raw.values())
			maxAbs = Math.max(maxAbs, Math.abs(v));
		if (high == 0)
			high = maxAbs;
		if (low == 0)
			low = maxAbs;
		Map<Integer, Double> scaled = new HashMap<>();
		for (Map.Entry<Integer, Double> e : raw.entrySet()) {
			double v = e.getValue();
			// Positive values are divided by high and negative values by the magnitude of low,
			// then clamped. With high 2 and low -4, 1 gives 0.5, -2 gives -0.5, and 3 gives 1.5,
			// clamped to 1. When every value is 0, every result is 0.
			double s = v >= 0 ? (high > 0 ? v / high : 0) : (low > 0 ? v / low : 0);
			scaled.put(e.getKey(), Math.max(-1.0, Math.min(1.0, s)));
		}
		return scaled;
	}

	@Override
	public Double getLowPercentile() {
		return lowPercentile;
	}

	@Override
	public void setLowPercentile(Double lowPercentile) {
		this.lowPercentile = lowPercentile;
	}

	@Override
	public Double getHighPercentile() {
		return highPercentile;
	}

	@Override
	public void setHighPercentile(Double highPercentile) {
		this.highPercentile = highPercentile;
	}

	// ---- writing ----

	@Override
	public void writeSignatures(OutputStream out, boolean compress) throws IOException, InvalidLicenseException {
		problem.writeSignatures(out, compress);
	}

	@Override
	public void writeSignaturesEncrypted(OutputStream out, EncryptionSpecification encryptionSpecification) throws IOException, InvalidLicenseException, InvalidKeyException {
		problem.writeSignaturesEncrypted(out, encryptionSpecification);
	}

	@Override
	public void writeDataset(OutputStream out, boolean compress) throws IOException, InvalidLicenseException {
		problem.getDataset().writeRecordsToStream(out, compress);
	}

	@Override
	public void writeDatasetEncrypted(OutputStream out, EncryptionSpecification encryptionSpecification) throws IOException, InvalidLicenseException, InvalidKeyException {
		problem.getDataset().writeRecordsToStream(out, encryptionSpecification);
	}

	@SuppressWarnings("unchecked")
	@Override
	public JSONObject getProperties() throws IllegalAccessException {
		// Later puts override keys of the same name from the problem or the model. Name and
		// version fall back to defaults, a null category is stored as null, and the percentiles
		// appear only when set.
		JSONObject json = problem.getProperties();
		if (getPredictionModel() != null)
			json.putAll(getPredictionModel().getProperties());
		json.put("model.name", (modelName == null || modelName.isEmpty()) ? getDefaultModelName() : modelName);
		json.put("model.version", (modelVersion == null ? ModelVersion.defaultVersion() : modelVersion).toString());
		json.put("model.category", modelCategory);
		if (lowPercentile != null)
			json.put("lowPercentile", lowPercentile);
		if (highPercentile != null)
			json.put("highPercentile", highPercentile);
		return json;
	}

	// ---- OSGiSaveableModel ----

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

	@Override
	public void saveModel(File outputFile, boolean untidyZip) throws IllegalAccessException, IOException, InvalidLicenseException {
		try {
			// The unencrypted path passes false and no encryption specification. An
			// InvalidKeyException from the writer is rethrown as IllegalAccessException carrying
			// its message.
			BundleWriter.createTemporary().writePredictorBundle(this, outputFile, false, null);
		} catch (InvalidKeyException e) {
			throw new IllegalAccessException(e.getMessage());
		}
	}

	@Override
	public void saveModel(OutputStream os, boolean untidyZip) throws IllegalAccessException, IOException, InvalidLicenseException {
		// Output streams get the bundle by writing it to a temporary jar and copying that over.
		// The temporary file is deleted even when writing fails.
		File tmp = File.createTempFile("model", ".jar");
		try {
			saveModel(tmp, untidyZip);
			FileUtils.copyFile(tmp, os);
		} finally {
			FileUtils.deleteQuietly(tmp);
		}
	}

	@Override
	public void saveModelEncrypted(File outputFile, EncryptionSpecification publicEncryption)
			throws IllegalAccessException, IOException, InvalidLicenseException, InvalidKeyException {
		BundleWriter.createTemporary().writePredictorBundle(this, outputFile, true, publicEncryption);
	}

	@Override
	public void saveModelEncrypted(OutputStream os, EncryptionSpecification publicEncryption)
			throws IllegalAccessException, IOException, InvalidLicenseException, InvalidKeyException {
		// Uses the same temporary-file route as the unencrypted stream overload, through
		// saveModelEncrypted with a File.
		File tmp = File.createTempFile("model", ".jar");
		try {
			saveModelEncrypted(tmp, publicEncryption);
			FileUtils.copyFile(tmp, os);
		} finally {
			FileUtils.deleteQuietly(tmp);
		}
	}
}

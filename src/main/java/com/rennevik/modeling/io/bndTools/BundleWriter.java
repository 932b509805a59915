/*
 * Both public methods build a jar in the same order. They create a fresh temporary working
 * directory and write the signatures into it, followed by either sparse record files or trained
 * ICP model files. Next comes the JSON properties entry naming what was written, and finally every
 * file is packed into the jar. The resources object maps each key only to an entry that was
 * actually written. The encrypt flag picks the encrypted writers, which take spec, over the plain
 * ones, which take compress. cleanUp runs in a finally block, so it also runs when a step throws.
 */
package com.rennevik.modeling.io.bndTools;

import com.rennevik.modeling.cheminf.SignaturesPredictor;
import com.rennevik.modeling.cheminf.SignaturesProblem;
import com.rennevik.modeling.commons.auth.InvalidLicenseException;
import com.rennevik.modeling.data.Dataset;
import com.rennevik.modeling.encryption.EncryptionSpecification;
import com.rennevik.modeling.io.IoDefaults;
import com.rennevik.modeling.ml.base.Learner;
import com.rennevik.modeling.ml.cp.acp.ACPModel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes precomputed data and trained predictors as the jar bundles that {@link BNDLoader} reads:
 * a properties entry with a "parameters" and a "resources" section, the signatures, the sparse
 * records and the files of the trained ICP models. The parts are first written to a working
 * directory; a temporary writer deletes it after bundling, a persistent one keeps it.
 */
public class BundleWriter {

	private static final Logger LOG = LoggerFactory.getLogger(BundleWriter.class);

	/**
	 * Entry names double as paths inside the working directory; those with a slash create
	 * subdirectories, which bundle turns back into the same entry names.
	 */
	private static final String PROPERTIES_ENTRY = "cpsign.json";
	private static final String SIGNATURES_ENTRY = "signatures.txt";
	private static final String MODEL_AND_CALIB_ENTRY = "data/modelAndCalib.txt";
	private static final String MODEL_EXCLUSIVE_ENTRY = "data/modelExclusive.txt";
	private static final String CALIB_EXCLUSIVE_ENTRY = "data/calibExclusive.txt";
	private static final String TRAINED_MODELS_PREFIX = "models/icp";
	/**
	 * Value of the modelingType parameter that marks a TCP classifier; such predictors are stored
	 * as records, not as trained model files.
	 */
	private static final int TCP_CLASSIFICATION = 5;

	/**
	 * True for createTemporary, where the working directory is deleted after bundling; false keeps
	 * it and only logs its path.
	 */
	private final boolean deleteWorkingFiles;

	private BundleWriter(boolean deleteWorkingFiles) {
		this.deleteWorkingFiles = deleteWorkingFiles;
	}

	public static BundleWriter createTemporary() {
		return new BundleWriter(true);
	}

	public static BundleWriter createPersistent() {
		return new BundleWriter(false);
	}

	@SuppressWarnings("unchecked")
	public void writeProblemBundle(PrecomputedRegressionModel model, File out, boolean compress, boolean encrypt,
			EncryptionSpecification spec)
			throws IOException, IllegalAccessException, InvalidKeyException, InvalidLicenseException {
		// A new unique directory for each call, so two writes never share working files.
		File dir = Files.createTempDirectory("bundle").toFile();
		try {
			SignaturesProblem problem = model.getProblem();
			JSONObject resources = new JSONObject();
			writeSignatures(problem, dir, compress, encrypt, spec);
			resources.put("signaturesfile", SIGNATURES_ENTRY);
			writeDataset(problem.getDataset(), new File(dir, MODEL_AND_CALIB_ENTRY), compress, encrypt, spec);
			resources.put("data.modelAndCalibFile", MODEL_AND_CALIB_ENTRY);
			// Empty exclusive sets are neither written nor listed, so their resource keys are
			// absent from the properties entry.
			if (!problem.getModelingExclusiveDataset().isEmpty()) {
				writeDataset(problem.getModelingExclusiveDataset(), new File(dir, MODEL_EXCLUSIVE_ENTRY), compress, encrypt, spec);
				resources.put("data.modelExclusiveFile", MODEL_EXCLUSIVE_ENTRY);
			}
			if (!problem.getCalibrationExclusiveDataset().isEmpty()) {
				writeDataset(problem.getCalibrationExclusiveDataset(), new File(dir, CALIB_EXCLUSIVE_ENTRY), compress, encrypt, spec);
				resources.put("data.calibrateExclusiveFile", CALIB_EXCLUSIVE_ENTRY);
			}
			// Properties come after the data so that resources already holds every entry written.
			writeProperties(dir, model.getProperties(), resources);
			bundle(dir, out);
		} finally {
			cleanUp(dir);
		}
	}

	@SuppressWarnings("unchecked")
	public void writePredictorBundle(SignaturesPredictor predictor, File out, boolean encrypt,
			EncryptionSpecification spec)
			throws IOException, IllegalAccessException, InvalidKeyException, InvalidLicenseException {
		File dir = Files.createTempDirectory("bundle").toFile();
		try {
			JSONObject parameters = predictor.getProperties();
			// The flag is put into the object that predictor.getProperties returned before it is
			// written.
			parameters.put("isTrained", true);
			JSONObject resources = new JSONObject();
			SignaturesProblem problem = predictor.getSignaturesProblem();
			// Predictor bundles never compress signatures or records: compress is fixed to false
			// here and for the dataset below.
			writeSignatures(problem, dir, false, encrypt, spec);
			resources.put("signaturesfile", SIGNATURES_ENTRY);

			Object type = parameters.get("modelingType");
			Learner learner = predictor.getPredictionModel();
			// modelingType must be a JSON number whose int value is 5. A missing value or a string
			// such as "5" falls through to the ACPModel test.
			if (type instanceof Number && ((Number) type).intValue() == TCP_CLASSIFICATION) {
				// A TCP is trained again from its records when it is loaded
				writeDataset(problem.getDataset(), new File(dir, MODEL_AND_CALIB_ENTRY), false, encrypt, spec);
				resources.put("data.modelAndCalibFile", MODEL_AND_CALIB_ENTRY);
			} else if (learner instanceof ACPModel) {
				// The prefix is models/icp inside the working directory; its parent models/ is
				// created first, and ACPModel writes its files from this prefix.
				File prefix = new File(dir, TRAINED_MODELS_PREFIX);
				prefix.getParentFile().mkdirs();
				if (encrypt)
					((ACPModel) learner).writeModelFilesEncrypted(prefix, spec);
				else
					((ACPModel) learner).writeModelFiles(prefix, false);
				resources.put("models.trained.location", TRAINED_MODELS_PREFIX);
			} else {
				// A learner that is neither part of a TCP classifier bundle nor an ACPModel, null
				// included, stops the write before any jar exists; the finally block still runs
				// cleanUp.
				throw new IllegalArgumentException("Cannot write a predictor of type " + (learner == null ? null : learner.getClass()));
			}
			writeProperties(dir, parameters, resources);
			bundle(dir, out);
		} finally {
			cleanUp(dir);
		}
	}

	private static void writeSignatures(SignaturesProblem problem, File dir, boolean compress, boolean encrypt,
			EncryptionSpecification spec) throws IOException, InvalidLicenseException, InvalidKeyException {
		OutputStream os = new BufferedOutputStream(new FileOutputStream(new File(dir, SIGNATURES_ENTRY)));
		if (encrypt)
			problem.writeSignaturesEncrypted(os, spec);
		else
			problem.writeSignatures(os, compress);
	}

	private static void writeDataset(Dataset dataset, File file, boolean compress, boolean encrypt,
			EncryptionSpecification spec) throws IOException, InvalidLicenseException, InvalidKeyException {
		file.getParentFile().mkdirs();
		OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
		if (encrypt)
			dataset.writeRecordsToStream(os, spec);
		else
			dataset.writeRecordsToStream(os, compress);
	}

	@SuppressWarnings("unchecked")
	private static void writeProperties(File dir, JSONObject parameters, JSONObject resources) throws IOException {
		JSONObject all = new JSONObject();
		all.put("parameters", parameters);
		all.put("resources", resources);
		// The top-level object holds exactly the two keys parameters and resources, written as
		// UTF-8.
		FileUtils.writeStringToFile(new File(dir, PROPERTIES_ENTRY), all.toJSONString(), IoDefaults.UTF8);
	}

	/** Adds every file under dir to the jar, named by its path relative to dir */
	private static void bundle(File dir, File out) throws IOException {
		// The absolute path gives even a bare file name a parent, so the jar's directory can be
		// created when it is missing.
		if (out.getAbsoluteFile().getParentFile() != null)
			out.getAbsoluteFile().getParentFile().mkdirs();
		try (JarOutputStream jar = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(out)))) {
			// With null extensions and recursion on, this lists every file in all subdirectories
			// but no directories, so the jar gets file entries only.
			for (File f : FileUtils.listFiles(dir, null, true)) {
				// Entry names always use '/': on Windows data\modelExclusive.txt becomes
				// data/modelExclusive.txt, matching the entry constants.
				String name = dir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
				jar.putNextEntry(new JarEntry(name));
				FileUtils.copyFile(f, jar);
				jar.closeEntry();
			}
		}
		LOG.debug("Wrote bundle {}", out);
	}

	private void cleanUp(File dir) {
		if (deleteWorkingFiles)
			FileUtils.deleteQuietly(dir);
		else
			LOG.debug("Kept the working files of the bundle in {}", dir);
	}
}

/*
 * Holds a signatures problem together with its name, version and category, and saves it as a
 * regression bundle through BundleWriter.writeProblemBundle. Saving to a File writes the jar at
 * that path. Saving to a stream writes the jar to a temporary file, copies it into the stream and
 * then deletes the file. getProperties supplies the bundle's parameters and fills in defaults for
 * a missing name or version.
 */
package com.rennevik.modeling.io.bndTools;

import com.rennevik.modeling.OSGiSaveableModel;
import com.rennevik.modeling.cheminf.SignaturesProblem;
import com.rennevik.modeling.commons.ModelVersion;
import com.rennevik.modeling.commons.auth.InvalidLicenseException;
import com.rennevik.modeling.encryption.EncryptionSpecification;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;

/**
 * Wrapper for a signature problem to make it saveable to an OSGi Bundle
 *
 */
public class PrecomputedRegressionModel implements OSGiSaveableModel {
	private SignaturesProblem problem;
	private String modelName;
	private String modelCategory;
	private ModelVersion modelVersion;

	public PrecomputedRegressionModel(SignaturesProblem problem, String name, ModelVersion version, String category) {
		this.problem = problem;
		this.modelName = name;
		this.modelVersion = version;
		this.modelCategory = category;
	}
	
	/**
	 * Gets the enclosed problem that is used to create the bundle
	 * @return The problem
	 */
	public final SignaturesProblem getProblem() { return problem; }
	
	@Override
	public void setModelVersion(ModelVersion version) {this.modelVersion = version;}

	@Override
	public void setModelName(String name) { this.modelName= name;}
	
	@Override
	public ModelVersion getModelVersion() { return modelVersion; }

	@Override
	public String getModelName() { return modelName; }

	@Override
	public String getModelCategory() { return modelCategory; }

	@Override
	public void setModelCategory(String category) {this.modelCategory = category;}

	@Override
	public JSONObject getProperties() throws IllegalAccessException {
		// The fixed flags mark the bundle as a precomputed regression problem; they are added on
		// top of the problem's own properties.
		JSONObject tmp = problem.getProperties();
		tmp.put("isClassification", false);
		tmp.put("isPrecomputed", true);
		// A missing version is replaced by the default and stored in the field, so later
		// getModelVersion calls return that default too.
		if (this.modelVersion == null) {this.modelVersion = ModelVersion.defaultVersion();}
		// Null and empty names both fall back to precomputed_regression_problem.
		if (modelName == null || modelName.isEmpty()) {
			tmp.put("model.name", "precomputed_regression_problem");
		} else {
			tmp.put("model.name", this.modelName);
		}
		tmp.put("model.version", this.modelVersion.toString());
		// The category is written as it is, including null.
		tmp.put("model.category", this.modelCategory);
		return tmp;
	}

	@Override
	public void saveModel(File dir, boolean modelNamePrefix) throws IllegalAccessException, IOException, InvalidLicenseException {
		try {
			BundleWriter bw = BundleWriter.createTemporary();
			bw.writeProblemBundle(this, dir, modelNamePrefix, false, null);
		} catch (InvalidKeyException e) {
			// Rethrown with the same message because this method does not declare
			// InvalidKeyException.
			throw new IllegalAccessException(e.getMessage());
		}
	}

	@Override
	public void saveModelEncrypted(File dir, EncryptionSpecification modelEncryption)
			throws IllegalAccessException, IOException, InvalidKeyException, InvalidLicenseException {
		BundleWriter bw = BundleWriter.createTemporary();
		// Encrypted bundles are written with compress fixed to false, and modelEncryption goes to
		// every writer.
		bw.writeProblemBundle(this, dir, false, true, modelEncryption);
	}
	
	@Override
	public void saveModel(OutputStream outStream, boolean modelNamePrefix)
			throws IllegalAccessException, IOException, InvalidLicenseException {
		try {
			// createTempFile only reserves a path; the bundle writer then overwrites the empty
			// file with the jar.
			File dir = File.createTempFile("tmp.model", ".osgi");
			// Unlike the File-based saves, a persistent writer keeps its working directory and
			// logs where it is.
			BundleWriter bw = BundleWriter.createPersistent();
			bw.writeProblemBundle(this, dir, modelNamePrefix, false, null);
			// The jar is copied into the stream before the temporary file is deleted; the stream
			// itself is not closed here.
			FileUtils.copyFile(dir, outStream);
			FileUtils.deleteQuietly(dir);
		} catch (InvalidKeyException e) {
			throw new IllegalAccessException(e.getMessage());
		}
	}

	@Override
	public void saveModelEncrypted(OutputStream outStream, EncryptionSpecification modelEncryption)
			throws IOException, IllegalAccessException, InvalidKeyException, InvalidLicenseException {
		File dir = File.createTempFile("tmp.model", ".osgi");
		BundleWriter bw = BundleWriter.createPersistent();
		// Same flags as the encrypted File save: uncompressed, with modelEncryption passed on.
		bw.writeProblemBundle(this, dir, false, true, modelEncryption);
		FileUtils.copyFile(dir, outStream);
		FileUtils.deleteQuietly(dir);
	}
}

/*
 * Holds a precomputed SignaturesProblem together with an id, a name and a version, and saves them
 * as a bundle. getProperties starts from the problem's own properties and adds the model flags and
 * metadata. The save methods pass this object to a ModelBundleWriter, writing either straight to a
 * directory or to a temporary file that is then copied into the given stream.
 */
package com.rennevik.modeling.io.bndTools;

import com.rennevik.modeling.ISaveableModel;
import com.rennevik.modeling.cheminf.SignaturesProblem;
import com.rennevik.modeling.encryption.IEncryptionSpec;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;

public class PrecomputedModel implements 
ISaveableModel{

	
	
	private SignaturesProblem problem;
	
	private String modelID;
	private String modelName;
	private String modelVersion;
	
	public PrecomputedModel(SignaturesProblem cd,String id, String n, String v) {
		this.problem = cd;
		modelID = id;
		modelName = n;
		modelVersion = v;
	}
	
	public final SignaturesProblem getSignaturesProblem() {
		return problem;
	}
	
	@Override
	public void setModelVersion(String modelVersion) {
		this.modelVersion = modelVersion;
	}

	@Override
	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	@Override
	public void setModelID(String modelID) {
		this.modelID = modelID;
	}

	@Override
	public String getModelVersion() {
		return modelVersion;
	}

	@Override
	public String getModelName() {
		return modelName;
	}

	@Override
	public String getModelID() {
		return modelID;
	}

	@Override
	public JSONObject getProperties() throws IllegalAccessException {
		// The flags and metadata are put after the problem's properties, so they replace any keys
		// of the same name. PrecomputedClassificationModel then sets isClassification back to
		// true.
		JSONObject obj = problem.getProperties();
		obj.put("isClassification", false);
		obj.put("isPrecomputed", true);
		obj.put("model.name", modelName);
		obj.put("model.id",modelID);
		obj.put("model.version",modelVersion);	
		return obj;
	}
	
	/**
	 * Saves the precomputed model as an OSGi bundle
	 * @param outputDir Directory to output the model to 
	 */
	@Override
	public void saveModel(File outputDir, boolean compress) throws IllegalAccessException, IOException {
		ModelBundleWriter mb;
		// Directory saves use a temporary writer, while the stream saves below use a persistent
		// one.
		mb = ModelBundleWriter.createTemporary();
		mb.writeSignaturesBundle(this, outputDir, compress, false, null);	
	}
	
	@Override
	public void saveModelEncrypted(File outputDir, IEncryptionSpec m) throws IllegalAccessException, IOException {
	
		ModelBundleWriter mb;
		mb = ModelBundleWriter.createTemporary();
		// Encrypted saves always turn compression off and encryption on.
		mb.writeSignaturesBundle(this, outputDir, false, true, m);
	}

	@Override
	public void saveModel(OutputStream out, boolean compress) throws IllegalAccessException, IOException {
		ModelBundleWriter mb;		
		// The writer writes to a file, so the bundle goes into this temporary file first and is
		// then copied into the stream.
		File f = File.createTempFile("tmp.model", ".osgi");
		
		mb = ModelBundleWriter.createPersistent();		
		mb.writeSignaturesBundle(this, f, compress, false, null);
		FileUtils.copyFile(f, out);
		// The temporary file is removed here. If the write or copy above throws, this
		// line is skipped and the temporary file is left behind.
		FileUtils.deleteQuietly(f);
	}

	@Override
	public void saveModelEncrypted(OutputStream out, IEncryptionSpec m) throws IOException, IllegalAccessException {
		ModelBundleWriter mb;		
		File f = File.createTempFile("tmp.model", ".osgi");
		
		mb = ModelBundleWriter.createPersistent();		
		mb.writeSignaturesBundle(this, f, false, true, m);
		FileUtils.copyFile(f, out);
		// Removes the temporary file after the copy, in the same way as the unencrypted stream
		// save.
		FileUtils.deleteQuietly(f);
	}
}

/*
 * Adds a package-visible TCP implementation field and saving methods that write the whole model as
 * a bundle through ModelBundleWriter. Each save picks writeCheminfProblemBundle, or
 * writeCheminfBundle for the WithSVMParameters variants. Plain saves pass the compress flag, false
 * and null; encrypted saves pass false, true and the cipher spec. File targets use a temporary
 * writer. Stream targets use a persistent writer that writes to a temporary file, which is then
 * copied to the stream and deleted.
 */
package com.rennevik.modeling.cheminf;

import com.rennevik.modeling.encryption.IEncryptionSpec;
import com.rennevik.modeling.io.bndTools.ModelBundleWriter;
import com.rennevik.modeling.tcp.ITCPModel;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;

public abstract class TCPModelBase extends SignaturesModelBase {
	
	/**
	 * Package-visible so SignaturesTCPClassification sets and reads it directly; null until a
	 * constructor or setModelImpl assigns it.
	 */
	ITCPModel modelimpl;

	public ITCPModel getModelImpl() {
		return modelimpl;
	}

	public void setModelImpl(ITCPModel modelimpl) {
		this.modelimpl = modelimpl;
	}
	
	
	public void saveModel(File file, boolean compress) throws IllegalAccessException, IOException{
		ModelBundleWriter writer = ModelBundleWriter.createTemporary();
		writer.writeCheminfProblemBundle(this, file, compress, false, null);
	}
    
	public void saveModel(OutputStream modelOut, boolean compress) throws IllegalAccessException, IOException{
		// f.delete() runs only after both the write and the copy succeed; if either throws, the
		// temporary file remains.
		File f = File.createTempFile("tmp.model", ".osgi");
		ModelBundleWriter writer = ModelBundleWriter.createPersistent();
		writer.writeCheminfProblemBundle(this, f, compress, false, null);			
		FileUtils.copyFile(f, modelOut);
		f.delete();
	}
    
	public void saveModelEncrypted(File file, IEncryptionSpec cipherspec) throws IllegalAccessException, IOException{
		ModelBundleWriter writer = ModelBundleWriter.createTemporary();
		writer.writeCheminfProblemBundle(this, file, false, true, cipherspec);		
	}

	public void saveModelEncrypted(OutputStream modelOut, IEncryptionSpec cipherspec) throws IOException, IllegalAccessException {
		File f = File.createTempFile("tmp.model", ".osgi");
		ModelBundleWriter writer = ModelBundleWriter.createPersistent();
		writer.writeCheminfProblemBundle(this, f, false, true, cipherspec);
		FileUtils.copyFile(f, modelOut);
		f.delete();
	}
	
    
    
	public void saveModelWithSVMParameters(File file, boolean compress) throws IllegalAccessException, IOException{
		ModelBundleWriter writer = ModelBundleWriter.createTemporary();
		writer.writeCheminfBundle(this, file, compress, false, null);
	}
  
	/**
	 * Same temporary-file route as the plain stream save, but through writeCheminfBundle.
	 */
	public void saveModelWithSVMParameters(OutputStream modelOut, boolean compress) throws IllegalAccessException, IOException{
		File f = File.createTempFile("tmp.model", ".osgi");
		ModelBundleWriter writer = ModelBundleWriter.createPersistent();
		writer.writeCheminfBundle(this, f, compress, false, null);			
		FileUtils.copyFile(f, modelOut);
		f.delete();
	}
  
	public void saveModelEncryptedWithSVMParameters(File file, IEncryptionSpec cipherspec) throws IllegalAccessException, IOException{
		ModelBundleWriter writer = ModelBundleWriter.createTemporary();
		writer.writeCheminfBundle(this, file, false, true, cipherspec);		
	}

	public void saveModelEncryptedWithSVMParameters(OutputStream modelOut, IEncryptionSpec cipherspec) throws IOException, IllegalAccessException {
		File f = File.createTempFile("tmp.model", ".osgi");
		ModelBundleWriter writer = ModelBundleWriter.createPersistent();
		writer.writeCheminfBundle(this, f, false, true, cipherspec);
		FileUtils.copyFile(f, modelOut);
		f.delete();
	}
}

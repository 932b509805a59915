package com.rennevik.modeling;

import com.rennevik.modeling.commons.ModelVersion;
import com.rennevik.modeling.commons.auth.InvalidLicenseException;
import com.rennevik.modeling.encryption.EncryptionSpecification;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;

/**
 * A model with a name, version and category that can be saved, plainly or encrypted.
 */
public interface OSGiSaveableModel extends ModelProperties {

	/**
	 * Gets the name of the model
	 * @return The modelName
	 */
	String getModelName();
	/**
	 * Sets the name of the model
	 * @param modelName The modelName
	 */
    void setModelName(String modelName);
	
	/**
	 * Gets the version of the model
	 *
	 * @return The version
	 */
    ModelVersion getModelVersion();
	/**
	 * Sets the version of the model
	 *
	 * @param version The version
	 */
    void setModelVersion(ModelVersion version);

	/**
	 * Gets a String describing the category the model is targeted for
	 * @return The category
	 */
	String getModelCategory();
	/**
	 * Sets a String describing the category the model is targeted for
	 * @param category The category
	 */
    void setModelCategory(String category);

	/**
	 * Writes the model to the specified file.
	 *
	 * @param outputFile Location and filename of the model
	 * @param untidyZip Flag for how the model is written
	 * @throws IllegalAccessException If the model cannot be saved
	 * @throws IOException If writing the model fails
	 * @throws InvalidLicenseException If the license is expired/invalid 
	 */
    void saveModel(File outputFile, boolean untidyZip)
			throws IllegalAccessException, IOException, InvalidLicenseException;
	
	/**
	 * Writes the model to the specified stream.
	 *
	 * @param os An output stream to write the model to
	 * @param untidyZip Flag for how the model is written
	 * @throws IllegalAccessException If the model cannot be saved
	 * @throws IOException If writing the model fails
	 * @throws InvalidLicenseException If the license is expired/invalid 
	 */
    void saveModel(OutputStream os, boolean untidyZip)
			throws IllegalAccessException, IOException, InvalidLicenseException;

	/**
	 * Writes the model encrypted with the given specification. It declares the same exceptions as
	 * saveModel, plus InvalidKeyException for a key in the specification that cannot be used.
	 */
	void saveModelEncrypted(OutputStream os, EncryptionSpecification publicEncryption)
			throws IllegalAccessException, IOException, InvalidLicenseException, InvalidKeyException;

	/**
	 * File variant of the encrypted save, with the same exceptions as the stream variant.
	 */
	void saveModelEncrypted(File outputFile, EncryptionSpecification publicEncryption)
			throws IllegalAccessException, IOException, InvalidLicenseException, InvalidKeyException;

}

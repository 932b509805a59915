package com.rennevik.modeling;

import com.rennevik.modeling.encryption.IEncryptionSpec;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A model that can be saved through {@link #saveModel(File, boolean)}
 * and {@link #saveModelEncrypted(OutputStream, IEncryptionSpec)}
 */
public interface ISaveableModel extends ChemRegressionModel {

    /**
     * Obtain the id of this model
     */
    String getModelID();

    /**
     * Set the model ID of this model.
     *
     * @param modelID The new model id
     */
    void setModelID(String modelID);

    /**
     * Returns the model name of this model.
     */
    String getModelName();

    /**
     * Sets the model name of this model.
     */
    void setModelName(String modelName);

    /**
     * Returns model version of this model.
     */
    String getModelVersion();

    /**
     * Sets the model version of this model.
     */
    void setModelVersion(String modelVersion);

    /**
     * Saves a model to file.
     *
     * @param outFile    The file where the model will be saved
     * @param compressed Save the model with or without compression
     */
    void saveModel(File outFile,
                   boolean compressed) throws IllegalAccessException,
            IOException;

    /**
     * Saves a model to output stream.
     * <p>
     * By invoking this method, the client is responsible for the opened stream
     * and have to make sure that the stream is properly closed.
     *
     * @param os         The outputstream where the model will be saved to.
     * @param compressed Save the model with or without compression
     * @throws IOException If any errors occured when writing to the stream.
     */
    void saveModel(OutputStream os,
                   boolean compressed)throws IllegalAccessException, IOException;

    /**
     * Saves a model in encrypted form to the specified file.
     *
     * @param outFile   the file where the encrypted model will be saved.
     * @param encryptionSpec    A set of parameters for encrypting the model
     * @throws IOException            If any errors occured when writing to the file.
     */
    void saveModelEncrypted(File outFile, IEncryptionSpec encryptionSpec)
            throws IllegalAccessException,
            IOException;

    /**
     * Saves a model in encrypted form to the specified stream.
     * <p>
     * By invoking this method, the client is responsible for the opened stream
     * and have to make sure that the stream is properly closed.
     *
     * @param os The output stream where the model should be saved, which is not
     *           {@code null}.
     * @param encryptionSpec    A set of parameters for encrypting the model
     * @throws IOException            If any errors occured when writing to the stream.
     */
    void saveModelEncrypted(OutputStream os, IEncryptionSpec encryptionSpec) throws IllegalAccessException,
            IOException;
}

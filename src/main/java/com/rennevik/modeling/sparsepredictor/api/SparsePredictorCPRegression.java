package com.rennevik.modeling.sparsepredictor.api;

import com.rennevik.modeling.data.SparseFeature;
import com.rennevik.modeling.ml.CVResult;
import com.rennevik.modeling.ml.cp.CPRegressionResult;
import com.rennevik.modeling.sparsepredictor.api.javadoc.SparsePredictorMethods;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.InvalidKeyException;
import java.util.List;

/**
 * A CP-type of sparse representation based predictor.
 * <p>
 * This predictor can be used in case of regression problems.
 * </p>
 */
public interface SparsePredictorCPRegression
        extends SparsePredictorMethods.IGeneral_methods, SparsePredictorMethods.IModel_methods,
        SparsePredictorMethods.IRegression_methods, SparsePredictorMethods.ITrainACP_method {

    /**
     * Train the model to make predictions, previously need to set the
     * {@link Problem} or a dataset list.
     *
     * @throws IllegalAccessException If the current license not allows this method to be called.
     * @throws IllegalArgumentException If the internal {@link Problem} is not setup correctly
     * @see #setProblem(Problem)
     * @see #loadSparseRecords(InputStream)
     */
    @Override
    void train() throws IllegalAccessException, IllegalArgumentException;

    /**
     * Load dataset records from the provided input stream.
     *
     * @param csvStream a stream of suitable column formatted records
     * @throws IOException            If the stream cannot be read
     * @throws IllegalAccessException If the current license not allows this method to be called.
     * @see #setProblem(Problem)
     */
    @Override
    void loadSparseRecords(InputStream csvStream) throws IOException, IllegalAccessException;

    /**
     * Perform a prediction of a continuous value for a list of samples.
     *
     * @param sparseFeaturesList a List of samples instances
     * @param valueRatios the ratios that determine the predicted <code>interval values</code> for each sample
     * @return a List of {@link CPRegressionResult}
     * @throws IllegalAccessException If the current license not allows this method to be called.
     */
    @Override
    List<CPRegressionResult> predict(List<SparseFeature> sparseFeaturesList,
                                     List<Double> valueRatios) throws IllegalAccessException;

    /**
     * Perform a prediction of a continuous value for a list of samples, get
     * distances.
     *
     * @param sparseFeaturesList a List of samples instances
     * @param valueRatios the ratios that determine the predicted <code>interval values</code> for each sample
     * @return a List of {@link CPRegressionResult}
     * @throws IllegalAccessException If the current license not allows this method to be called.
     */
    @Override
    List<CPRegressionResult> predictDistances(List<SparseFeature> sparseFeaturesList,
                                              List<Double> valueRatios) throws IllegalAccessException;

    /**
     * Add the provided model <code>on top</code> of the current.
     *
     * @param modelStream a suitable model stream
     * @throws IOException               If the stream source is not readable
     * @throws IllegalAccessException    If the current license not allows this
     *                                   method to be called.
     * @throws InvalidKeyException       if the current predictor is encrypted or the
     *                                   supplied input stream is not
     */
    @Override
    void addModel(InputStream modelStream) throws IOException, IllegalAccessException, InvalidKeyException;

    /**
     * Add the model found at the given URI <code>on top</code> of the current.
     *
     * @param url a URL or a path pointing to a suitable model resource
     *            (<u>file://</u> or <u>http://</u> if network stored).
     * @throws IOException               If the stream source is not readable
     * @throws IllegalAccessException    If the current license not allows this
     *                                   method to be called.
     * @throws InvalidKeyException       if the current predictor is encrypted or the
     *                                   supplied input stream is not
     */
    @Override
    void addModel(URI url) throws IOException, IllegalAccessException, InvalidKeyException;

    /**
     * Save the model on the given outputstream. User can use such stream for saving
     * on local disk, but also for store on network resource.
     *
     * @param outputStream streaming target
     * @param encrypt      if true the model will be encrypted.
     * @throws IOException            If an I/O error has occurred or if
     *                                serialization operation failed
     * @throws IllegalAccessException If the current license not allows this method to be called.
     */
    @Override
    void saveModel(OutputStream outputStream, boolean encrypt) throws IOException, IllegalAccessException;

    /**
     * Save the model on the given file.
     *
     * @param modelFile The file where the model will be saved
     * @param encrypt   if true the model will be encrypted.
     * @throws IOException            If an I/O error has occurred or if
     *                                serialization operation failed
     * @throws IllegalAccessException If the current license not allows this method to be called.
     */
    @Override
    void saveModel(File modelFile, boolean encrypt) throws IOException, IllegalAccessException;

    /**
     * Save the model on given outputstream, if the current licence allows
     * encryption this method encrypt the model.
     *
     * @param outputStream streaming target
     * @throws IOException            the outputstream is not writable
     * @throws IllegalAccessException If the current license not allows this method to be called or not allow encryption.
     * @throws InvalidKeyException    if the license key is not valid
     */
    @Override
    void saveModelEncrypted(OutputStream outputStream) throws IOException, IllegalAccessException, InvalidKeyException;

    /**
     * Save the model on given file, if the current licence allows encryption this
     * method encrypt the model.
     *
     * @param modelFile The file where the model will be saved
     * @throws IOException            the file is not writable
     * @throws IllegalAccessException If the current license not allows this method to be called or not allow encryption.
     * @throws InvalidKeyException    if the license key is not valid
     */
    @Override
    void saveModelEncrypted(File modelFile) throws IOException, IllegalAccessException, InvalidKeyException;

    /**
     * Start the cross validation procedure
     *
     * @param folds       the number of partitions of the dataset
     * @param repeats     the number of consecutive validations
     * @param testSize    the size of the test set
     * @param accuracyConfidence   the confidence level of the ACP prediction
     *
     * @return a {@link CVResult} instance containing all result summary
     * @throws IllegalAccessException   If the current license not allows this
     *                                  method to be called.
     * @throws IllegalArgumentException if testSize is invalid
     */
    @Override
    CVResult crossValidate(int folds, int repeats, double testSize, double accuracyConfidence) throws IllegalAccessException, IllegalArgumentException;

}

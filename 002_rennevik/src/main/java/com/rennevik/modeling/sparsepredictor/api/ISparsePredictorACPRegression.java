/*
 * Declares the capability set for an ACP regressor: predict and predictDistances returning lists
 * of ACPRegressionResult, record loading, model adding and saving, cross-validation and ACP
 * training. It has no predictMondrianTwoClasses. Each method is redeclared with @Override to fix
 * its checked exceptions, and LicensedSparsePredictor supplies the license-gated implementation.
 */
package com.rennevik.modeling.sparsepredictor.api;

import com.rennevik.modeling.CVResult;
import com.rennevik.modeling.acp.ACPRegressionResult;
import com.rennevik.modeling.data.ISparseFeature;
import com.rennevik.modeling.sparsepredictor.api.javadoc.ISparsePredictorMethods;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;

/**
 * It mixes IRegression_methods in where the classification interfaces use IClassification_methods;
 * the training, model and general parts are shared with ISparsePredictorACPClassification.
 */
public interface ISparsePredictorACPRegression extends ISparsePredictorMethods.IGeneral_methods, ISparsePredictorMethods.IModel_methods, ISparsePredictorMethods.IRegression_methods, ISparsePredictorMethods.ITrainACP_method {

    @Override
    void trainACP(double xcal_ratio, int classFeatureIdx) throws IllegalAccessException, IllegalArgumentException;

    @Override
    void loadSparseRecords(InputStream inputStream) throws IOException, IllegalAccessException;

    /**
     * Under LicensedSparsePredictor the list is passed through unchanged, and only a valid license
     * is required.
     */
    @Override
    List<ACPRegressionResult> predict(ISparseFeature[] sparseRecord, List<Double> percentiles) throws IllegalAccessException;

    /**
     * Takes the same arguments as predict and is gated identically in LicensedSparsePredictor.
     */
    @Override
    List<ACPRegressionResult> predictDistances(ISparseFeature[] sparseRecord, List<Double> percentiles) throws IllegalAccessException;

    @Override
    void addModel(InputStream modelFormattedStream) throws IOException, IllegalAccessException;

    @Override
    void addModel(URI modelFormattedURI) throws IOException, IllegalAccessException;

    @Override
    void saveModel(OutputStream outputStream, boolean is_compressed) throws IOException, IllegalAccessException;

    @Override
    void saveModel(File filepath, boolean is_compressed) throws IOException, IllegalAccessException;

    @Override
    void saveModelEncrypted(OutputStream outputStream) throws IOException, IllegalAccessException;

    /**
     * LicensedSparsePredictor rejects this unless the license is premium and supports encryption.
     */
    @Override
    void saveModelEncrypted(File filepath) throws IOException, IllegalAccessException;

    @Override
    CVResult cross_validate(int classFeatureIdx, int nr_folds, double confidence, double xcal_ratio) throws IllegalAccessException, IllegalArgumentException;
}

/*
 * Declares the capability set for a CCP regressor: predict and predictDistances returning
 * ACPRegressionResult lists, record loading, model adding and saving, cross-validation and CCP
 * training. Methods are redeclared with @Override to fix their checked exceptions, and
 * LicensedSparsePredictor supplies the license-gated implementation.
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
 * Combines the regression methods with ITrainCCP_method, so it matches
 * ISparsePredictorACPRegression except for how training is started.
 */
public interface ISparsePredictorCCPRegression extends ISparsePredictorMethods.IGeneral_methods, ISparsePredictorMethods.IModel_methods, ISparsePredictorMethods.IRegression_methods, ISparsePredictorMethods.ITrainCCP_method {
    /**
     * Even for a CCP model the result type is ACPRegressionResult, shared with the ACP regression
     * interface.
     */
    @Override
    List<ACPRegressionResult> predict(ISparseFeature[] sparseRecord, List<Double> percentiles) throws IllegalAccessException;

    @Override
    List<ACPRegressionResult> predictDistances(ISparseFeature[] sparseRecord, List<Double> percentiles) throws IllegalAccessException;

    /**
     * LicensedSparsePredictor allows this only under a premium license.
     */
    @Override
    void trainCCP(int classFeatureIdx) throws IllegalAccessException, IllegalArgumentException;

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

    @Override
    void saveModelEncrypted(File filepath) throws IOException, IllegalAccessException;

    /**
     * cross_validate keeps the xcal_ratio parameter of the shared signature.
     */
    @Override
    CVResult cross_validate(int classFeatureIdx, int nr_folds, double confidence, double xcal_ratio) throws IllegalAccessException, IllegalArgumentException;

    @Override
    void loadSparseRecords(InputStream inputStream) throws IOException, IllegalAccessException;
}

/*
 * Declares the capability set for a CCP classifier: two-class prediction, record loading, model
 * adding and saving, cross-validation and CCP training. Methods are redeclared with @Override to
 * fix their checked exceptions, and LicensedSparsePredictor gates each one on its license.
 */
package com.rennevik.modeling.sparsepredictor.api;

import com.rennevik.modeling.CVResult;
import com.rennevik.modeling.data.ISparseFeature;
import com.rennevik.modeling.sparsepredictor.api.javadoc.ISparsePredictorMethods;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

/**
 * This differs from ISparsePredictorACPClassification only in using ITrainCCP_method in place of
 * ITrainACP_method.
 */
public interface ISparsePredictorCCPClassification extends ISparsePredictorMethods.IClassification_methods, ISparsePredictorMethods.IGeneral_methods, ISparsePredictorMethods.IModel_methods, ISparsePredictorMethods.ITrainCCP_method {
    @Override
    double[] predictMondrianTwoClasses(ISparseFeature[] sparseRecord) throws IllegalAccessException;

    /**
     * Training takes only classFeatureIdx and no ratio; LicensedSparsePredictor requires a premium
     * license.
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
     * cross_validate still takes xcal_ratio even though trainCCP does not, because the signature
     * is shared with the ACP interfaces.
     */
    @Override
    CVResult cross_validate(int classFeatureIdx, int nr_folds, double confidence, double xcal_ratio) throws IllegalAccessException, IllegalArgumentException;

    @Override
    void loadSparseRecords(InputStream inputStream) throws IOException, IllegalAccessException;
}

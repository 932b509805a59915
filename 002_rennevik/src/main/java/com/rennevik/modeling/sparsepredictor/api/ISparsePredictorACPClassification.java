/*
 * Declares the capability set for an ACP classifier: two-class prediction, record loading, model
 * adding and saving, cross-validation and ACP training, merged from the ISparsePredictorMethods
 * sub-interfaces. Each method is redeclared with @Override to pin the checked exceptions callers
 * must handle. LicensedSparsePredictor implements it and throws IllegalAccessException when its
 * license check fails.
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
 * Training goes through trainACP, which also takes xcal_ratio, unlike the trainCCP route in the
 * CCP interfaces.
 */
public interface ISparsePredictorACPClassification extends ISparsePredictorMethods.IClassification_methods, ISparsePredictorMethods.IGeneral_methods, ISparsePredictorMethods.IModel_methods, ISparsePredictorMethods.ITrainACP_method {
    @Override
    void trainACP(double xcal_ratio, int classFeatureIdx) throws IllegalAccessException, IllegalArgumentException;

    @Override
    double[] predictMondrianTwoClasses(ISparseFeature[] sparseRecord) throws IllegalAccessException;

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
     * Under LicensedSparsePredictor this needs only a valid license, while trainACP needs premium.
     */
    @Override
    CVResult cross_validate(int classFeatureIdx, int nr_folds, double confidence, double xcal_ratio) throws IllegalAccessException, IllegalArgumentException;

    @Override
    void loadSparseRecords(InputStream inputStream) throws IOException, IllegalAccessException;
}

/*
 * Joins the classification, general, model and trainACP pieces of ISparsePredictorMethods into one
 * predictor type. Each inherited method is redeclared here with the same signature, so the
 * interface adds no members of its own. Records enter through loadSparseRecords, model files go in
 * and out through the model methods, and predictions come from predictMondrianTwoClasses.
 */
package com.rennevik.modeling.sparsepredictor.api;

import com.rennevik.modeling.CVResult;
import com.rennevik.modeling.ISparseFeature;
import com.rennevik.modeling.sparsepredictor.api.javadoc.ISparsePredictorMethods;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface ISparsePredictorACPClassification
        extends ISparsePredictorMethods.IClassification_methods,
        ISparsePredictorMethods.IGeneral_methods,
        ISparsePredictorMethods.IModel_methods,
        ISparsePredictorMethods.ITrainACP_method {

    @Override
    public void trainACP(double calibrationRatio, int significanceLevels)
            throws IllegalAccessException, IllegalArgumentException;

    @Override
    public double[] predictMondrianTwoClasses(ISparseFeature[] unknowns)
            throws IllegalAccessException;

    @Override
    public void loadModelFiles(File dir, int loadOptions)
            throws IOException, IllegalAccessException;

    @Override
    public CVResult cross_validate(int numberOfFolds, double significanceLevel)
            throws IllegalAccessException, IllegalArgumentException;

    @Override
    public void writeModelFiles(File dir, boolean overwrite)
            throws IOException, IllegalAccessException;

    @Override
    public void writeModelFilesEncrypted(File dir)
            throws IOException, IllegalAccessException;

    @Override
    public void loadSparseRecords(InputStream in) throws IOException, IllegalAccessException;

}

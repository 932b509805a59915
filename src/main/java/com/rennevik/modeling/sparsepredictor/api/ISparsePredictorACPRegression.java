/*
 * Joins the general, model, regression and trainACP pieces of ISparsePredictorMethods into one
 * regression predictor. Unlike the classification variant, it offers predict and predictDistances
 * instead of predictMondrianTwoClasses. Every member repeats a parent signature unchanged, so an
 * implementer satisfies both this interface and each parent with one method body.
 */
package com.rennevik.modeling.sparsepredictor.api;

import com.rennevik.modeling.CVResult;
import com.rennevik.modeling.ISparseFeature;
import com.rennevik.modeling.acp.ACPRegressionResult;
import com.rennevik.modeling.sparsepredictor.api.javadoc.ISparsePredictorMethods;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface ISparsePredictorACPRegression
        extends ISparsePredictorMethods.IGeneral_methods,
        ISparsePredictorMethods.IModel_methods,
        ISparsePredictorMethods.IRegression_methods,
        ISparsePredictorMethods.ITrainACP_method {

    @Override
    public void trainACP(double calibrationRatio, int significanceLevels)
            throws IllegalAccessException, IllegalArgumentException;

    @Override
    public void loadSparseRecords(InputStream in) throws IOException, IllegalAccessException;

    /**
     * Both prediction methods take the same inputs, an array of unknowns and a list of
     * significance values, and return a list of ACPRegressionResult. The signature does not tie
     * the list length to either input.
     */
    @Override
    public List<ACPRegressionResult> predict(ISparseFeature[] unknowns, List<Double> signifigances)
            throws IllegalAccessException;

    @Override
    public List<ACPRegressionResult> predictDistances(ISparseFeature[] unknowns,
                                                      List<Double> signifigances)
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

}

/*
 * Joins the general, model, regression and trainCCP pieces of ISparsePredictorMethods into one
 * regression predictor. It returns ACPRegressionResult lists from both prediction methods, the
 * same result type the ACP regression type uses. All members repeat parent signatures unchanged.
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

public interface ISparsePredictorCCPRegression
        extends ISparsePredictorMethods.IGeneral_methods,
        ISparsePredictorMethods.IModel_methods,
        ISparsePredictorMethods.IRegression_methods,
        ISparsePredictorMethods.ITrainCCP_method {

    @Override
    public List<ACPRegressionResult> predict(ISparseFeature[] unknowns, List<Double> signifigances)
            throws IllegalAccessException;

    @Override
    public List<ACPRegressionResult> predictDistances(ISparseFeature[] unknowns,
                                                      List<Double> signifigances)
            throws IllegalAccessException;

    /**
     * The int parameter is named folds here but significanceLevels in ITrainCCP_method; Java
     * matches overrides by type alone, so both names denote the same method.
     */
    @Override
    public void trainCCP(int folds)
            throws IllegalAccessException, IllegalArgumentException;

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

/*
 * Joins the classification, general, model and trainCCP pieces of ISparsePredictorMethods. It
 * matches the ACP classification type except for training, which takes only an int rather than a
 * calibration ratio plus an int. Each member is a redeclared parent method with an identical
 * signature.
 */
package com.rennevik.modeling.sparsepredictor.api;

import com.rennevik.modeling.CVResult;
import com.rennevik.modeling.ISparseFeature;
import com.rennevik.modeling.sparsepredictor.api.javadoc.ISparsePredictorMethods;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface ISparsePredictorCCPClassification extends ISparsePredictorMethods.IClassification_methods,
        ISparsePredictorMethods.IGeneral_methods,
        ISparsePredictorMethods.IModel_methods,
        ISparsePredictorMethods.ITrainCCP_method {

    @Override
    public double[] predictMondrianTwoClasses(ISparseFeature[] unknowns)
            throws IllegalAccessException;

    /**
     * trainCCP declares both IllegalAccessException and IllegalArgumentException; only the first
     * is checked and must be handled by callers.
     */
    @Override
    public void trainCCP(int significanceLevels)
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

/*
 * Groups small capability interfaces that the predictor interfaces combine: general record and
 * problem access, model-file and cross-validation handling, classification prediction, regression
 * prediction, and two training variants. Each predictor type extends only the pieces it supports.
 * A method added here becomes required of every predictor type that extends that piece.
 */
package com.rennevik.modeling.sparsepredictor.api.javadoc;

import com.rennevik.modeling.CVResult;
import com.rennevik.modeling.ISparseFeature;
import com.rennevik.modeling.Problem;
import com.rennevik.modeling.acp.ACPRegressionResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface ISparsePredictorMethods {

    /**
     * Extended by all five predictor interfaces, so every predictor can load sparse records and
     * get or replace its Problem.
     */
    public interface IGeneral_methods {

        public void loadSparseRecords(InputStream in) throws IOException, IllegalAccessException;

        public Problem getProblem() throws IllegalAccessException;

        /**
         * setProblem declares IllegalArgumentException alongside IllegalAccessException, while
         * getProblem declares only IllegalAccessException.
         */
        public void setProblem(Problem problem)
                throws IllegalArgumentException, IllegalAccessException;

    }

    /**
     * Extended by the ACP and CCP types but not the TCP classification type. Its methods read and
     * write model files in a directory and run cross-validation for a fold count and one
     * significance level, returning a CVResult.
     */
    public interface IModel_methods {

        public void loadModelFiles(File dir, int loadOptions)
                throws IOException, IllegalAccessException;

        public CVResult cross_validate(int numberOfFolds, double significanceLevel)
                throws IllegalAccessException, IllegalArgumentException;

        public void writeModelFiles(File dir, boolean overwrite)
                throws IOException, IllegalAccessException;

        public void writeModelFilesEncrypted(File dir)
                throws IOException, IllegalAccessException;

    }

    public interface IClassification_methods {

        /**
         * This method has no explicit public modifier, but interface members are implicitly
         * public, so it is as visible as the others.
         */
        double[] predictMondrianTwoClasses(ISparseFeature[] unknowns)
                throws IllegalAccessException;

    }

    /**
     * Extended only by the regression types; both methods take an array of unknowns plus a list of
     * significance values.
     */
    public interface IRegression_methods {

        public List<ACPRegressionResult> predict(ISparseFeature[] unknowns,
                                                 List<Double> signifigances)
                throws IllegalAccessException;

        public List<ACPRegressionResult> predictDistances(ISparseFeature[] unknowns,
                                                          List<Double> signifigances)
                throws IllegalAccessException;

    }

    /**
     * trainACP takes a double ratio and an int, while trainCCP takes only an int, so the two
     * training pieces cannot be swapped.
     */
    public interface ITrainACP_method {

        public void trainACP(double calibrationRatio, int significanceLevels)
                throws IllegalAccessException, IllegalArgumentException;
    }

    public interface ITrainCCP_method {

        public void trainCCP(int significanceLevels)
                throws IllegalAccessException, IllegalArgumentException;

    }
}

/*
 * Tunes the cost C and the kernel gamma, and for log-normalized regression measures also beta, of
 * a conformal prediction model by exhaustive grid search with cross-validation. C and gamma are
 * tried as powers of two built from the exponent fields, and gamma is replaced by a single NaN
 * entry when the underlying ICP is a liblinear one. Each combination is written into the caller's
 * model, cross-validated, checked for validity against the requested confidence, and logged and
 * optionally written to the writer. The valid combination with the smallest RMSE or efficiency
 * wins. The search leaves the model holding the last combination tried, not the best one, so
 * callers must apply the returned parameters themselves.
 */
package com.rennevik.modeling.gridsearch;

import ch.qos.logback.classic.Logger;

import com.rennevik.util.Statistics;
import com.rennevik.modeling.cheminf.SignaturesCPClassification;
import com.rennevik.modeling.cheminf.SignaturesCPRegression;
import com.rennevik.modeling.data.Problem;
import com.rennevik.modeling.ml.CVResult;
import com.rennevik.modeling.ml.cp.acp.ACPClassification;
import com.rennevik.modeling.ml.cp.acp.ACPRegression;
import com.rennevik.modeling.ml.cp.icp.ICPSVMModel;
import com.rennevik.modeling.ml.cp.icp.LibLinearIcpClassification;
import com.rennevik.modeling.ml.cp.icp.LibLinearIcpRegression;
import com.rennevik.modeling.ml.cp.nonconf.NonconfMeasureFactory;
import com.rennevik.modeling.ml.cp.tcp.TCPModel;
import com.rennevik.modeling.sparsepredictor.api.SparsePredictorCPClassification;
import com.rennevik.modeling.sparsepredictor.api.SparsePredictorCPRegression;
import com.rennevik.modeling.sparsepredictor.SparseModelPredictor;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.LoggerFactory;

public class GridSearch {

    /**
     * The cast requires logback to be the SLF4J backend; with any other binding, class
     * initialization fails with a ClassCastException.
     */
    private static final Logger logger = (Logger) LoggerFactory.getLogger(GridSearch.class);

    /**
     * Optimization type used when gridSearch is called.
     */
    public static enum OptimizationType {
        OPTIMIZE_RMSE,          ///< Optimize on the Root Mean Squared Error
        OPTIMIZE_EFFICIENCY     ///< Optimize on the efficiency
    }
    /**
     * These are exponents of two, not raw values. The defaults give C = 2^-5, 2^-3, ..., 2^13 and
     * then 2^15, which is 11 values.
     */
    private int C_START = -5;
    private int C_END = 15;
    private int C_STEP = 2;
    /**
     * The default gamma exponents -5, -3, -1, 1 and then 3 give 5 gamma values.
     */
    private int GAMMA_START = -5;
    private int GAMMA_END = 3;
    private int GAMMA_STEP = 2;
    /**
     * Each beta gets its own cross-validation run for every C and gamma pair, even when the
     * measure is not log-normalized and beta changes nothing.
     */
    private List<Double> betaValues = Arrays.asList(0.0);
    /**
     * An optional progress sink. When it is null, each tried combination goes only to the debug
     * log.
     */
    private Writer writer;
    private int cvFolds = 10;
    private int modelCount = 5;
    private double calibrationRatio = 0.2;
    private double confidence = 0.8;

    /**
     * A result counts as valid only if its validity lies strictly within this distance of the
     * confidence. With 0.8 and 0.01, a validity of 0.805 passes and 0.812 fails.
     */
    private double tolerance = 0.01;

    public GridSearch() {
    }

    /**
     *
     * @param cvFolds number of cross validation folds
     * @param modelCount number of models being trained
     * @param calibrationRatio ratio of calibration data
     * @param confidence confidence level desired
     */
    public GridSearch(int cvFolds, int modelCount, double calibrationRatio,
            double confidence) throws IllegalArgumentException {
        // Both ends of the ratio and confidence ranges are excluded, and modelCount is only
        // checked to be positive here.
        if (cvFolds < 2) {
            throw new IllegalArgumentException("cross validation folds must be at least 2");
        }
        if (modelCount <= 0) {
            throw new IllegalArgumentException("number of models must be at least 1 for ACP and 2 for CCP");
        }
        if (calibrationRatio >= 1.0 || calibrationRatio <= 0.0) {
            throw new IllegalArgumentException("Calibration part must be within the range [0,1]");
        }
        if (confidence >= 1.0 || confidence <= 0.0) {
            throw new IllegalArgumentException("Confidence must be within the range [0,1]");
        }
        this.cvFolds = cvFolds;
        this.modelCount = modelCount;
        this.calibrationRatio = calibrationRatio;
        this.confidence = confidence;
    }

    public GridSearch(int cvFolds, int modelCount, double calibrationRatio,
            double confidence, double tolerance) throws IllegalArgumentException {
                // The four-argument checks run first. Tolerance may be 0, but then no result
                // passes because the validity test is strict.
                this(cvFolds,modelCount,calibrationRatio,confidence);
        if (tolerance < 0 || tolerance > 0.5) {
            throw new IllegalArgumentException("Parameter tolerance must be in range [0,0.5]");
        }
        this.tolerance = tolerance;    
    }

    /**
     * @return the tolerance
     */
    public double getTolerance() {
        return tolerance;
    }

    /**
     * @param tolerance the tolerance to set
     */
    public void setTolerance(double tolerance) throws IllegalArgumentException {
        // The same inclusive range applies as in the constructor, so the setter cannot bypass it.
        if (tolerance < 0 || tolerance > 0.5) {
            throw new IllegalArgumentException("Parameter tolerance must be in range [0,0.5]");
        }
        this.tolerance = tolerance;
    }

    public int getC_START() {
        return C_START;
    }

    /**
     * Start and end are not compared here; their order is checked only when a search builds the
     * grid.
     */
    public void setC_START(int C_START) {
        this.C_START = C_START;
    }

    public int getC_END() {
        return C_END;
    }

    public void setC_END(int C_END) {
        this.C_END = C_END;
    }

    public int getC_STEP() {
        return C_STEP;
    }

    public void setC_STEP(int C_STEP) {
        // A zero or negative step is ignored silently and the previous step stays in effect.
        if (C_STEP > 0) {
            this.C_STEP = C_STEP;
        }
    }

    public int getGamma_START() {
        return GAMMA_START;
    }

    public void setGamma_START(int GAMMA_START) {
        this.GAMMA_START = GAMMA_START;
    }

    public int getGamma_END() {
        return GAMMA_END;
    }

    public void setGamma_END(int GAMMA_END) {
        this.GAMMA_END = GAMMA_END;
    }

    public int getGamma_STEP() {
        return GAMMA_STEP;
    }

    public void setGamma_STEP(int GAMMA_STEP) {
        // As with C, a non-positive gamma step leaves the old value unchanged.
        if (GAMMA_STEP > 0) {
            this.GAMMA_STEP = GAMMA_STEP;
        }
    }

    public List<Double> getBetaValues() {
        // Returns the stored list itself, so caller edits change later searches; the default list
        // is fixed-size.
        return betaValues;
    }

    public void setBetaValues(List<Double> betaValues) {
        if (betaValues != null) {
            // The supplied list is copied. Null falls back to a single beta of 0.0, so the beta
            // loop always runs at least once.
            this.betaValues = new ArrayList<>(betaValues);
        } else {
            this.betaValues = Arrays.asList(0.0);
        }
    }

    public void setWriter(Writer writer) {
        this.writer = writer;
    }

    /**
     * Validates the C exponents and expands them into values. More than 100 values is refused to
     * keep the number of cross-validation runs bounded.
     */
    private List<Double> buildCValues() throws IllegalArgumentException {
        List<Double> cValues;
        if (C_END < C_START) {
            throw new IllegalArgumentException("The C_START value cannot be greater than the C_END value!");
        }
        if (C_STEP <= 0) {
            throw new IllegalArgumentException("The C_STEP value must be greater than 0");
        }
        // The step was already guarded by its setter, but it is rechecked because the loop below
        // would never end with a step of zero or less.
        cValues = powersOfTwo(C_START, C_END, C_STEP);
        if (cValues.size() > 100) {
            throw new IllegalArgumentException("The Cost settings creates more than 100 parameter values to try. Instead try using larger granularity and once a good region is found, use smaller step size in that region of the parameter space");
        }
        return cValues;
    }

    private List<Double> buildGammaValues() throws IllegalArgumentException {
        List<Double> gammaValues;
        if (GAMMA_END < GAMMA_START) {
            throw new IllegalArgumentException("The GAMMA_START value cannot be greater than the GAMMA_END value!");
        }
        if (GAMMA_STEP <= 0) {
            throw new IllegalArgumentException("The GAMMA_STEP value must be greater than 0");
        }
        gammaValues = powersOfTwo(GAMMA_START, GAMMA_END, GAMMA_STEP);
        if (gammaValues.size() > 100) {
            throw new IllegalArgumentException("The Gamma settings creates more than 100 parameter values to try. Instead try using larger granularity and once a good region is found, use smaller step size in that region of the parameter space");
        }
        return gammaValues;
    }

    /**
     * The end exponent is always appended, even when the step does not land on it. For start -5,
     * end 0 and step 2, the list is 2^-5, 2^-3, 2^-1, 2^0. When start equals end, only 2^end is
     * returned.
     */
    private static List<Double> powersOfTwo(int start, int end, int incrementation) {
        List<Double> igValues = new ArrayList<>();
        for (int i = start; i < end; i += incrementation) {
            igValues.add(Math.pow(2, i));
        }
        igValues.add(Math.pow(2, end));
        return igValues;
    }

    /**
     * Retrieve the optimal parameters for this model type using a grid search
     * with cross validation.
     *
     * @param reg model
     * @param optimizationType type of optimization
     * @return the optimal parameters together with result value
     * @throws IllegalArgumentException thrown if can not start grid search
     * @throws GridSearchException thrown if no valid model was found
     */
    public GridSearchResult gridsearchRegression(
            SignaturesCPRegression reg, OptimizationType optimizationType)
            throws IllegalArgumentException, IllegalAccessException, IOException, GridSearchException {

        // The prediction model must be an ACPRegression; any other type fails here with a
        // ClassCastException.
        return searchRegression(reg.getProblem(), (ACPRegression) reg.getPredictionModel(), optimizationType);
    }

    public GridSearchResult gridsearchRegression(
            SparsePredictorCPRegression reg, OptimizationType optimizationType)
            throws IllegalArgumentException, IllegalAccessException, IOException, GridSearchException {

        // The wrapper object itself must also be a SparseModelPredictor for this cast to succeed.
        return searchRegression(reg.getProblem(), ((SparseModelPredictor) reg).getRegressionModel(), optimizationType);
    }

    private GridSearchResult searchRegression(Problem p, ACPRegression regModel, OptimizationType optimizationType)
            throws IllegalArgumentException, IllegalAccessException, IOException, GridSearchException {
        // The best value starts at MAX_VALUE so the first valid metric replaces it. A NaN metric
        // never compares lower, so the parameters stay NaN if every valid run reports NaN.
        double optimalC = Double.NaN;
        double optimalGamma = Double.NaN;
        double optimalBeta = Double.NaN;
        double optimalValue = Double.MAX_VALUE;
        boolean validModelFound = false;

        // A null type also fails this check and is rejected before any training.
        if (optimizationType != OptimizationType.OPTIMIZE_EFFICIENCY && optimizationType != OptimizationType.OPTIMIZE_RMSE) {
            throw new IllegalArgumentException("Incorrcect optimizationType: " + optimizationType);
        }

        List<Double> cValues = buildCValues();
        List<Double> gammaValues;
        boolean gammaIgnored = false;
        // A liblinear ICP has no kernel gamma. A single NaN entry keeps the inner loop running
        // exactly once per C.
        if (regModel.getICPImplementation() instanceof LibLinearIcpRegression) {
            gammaIgnored = true;
            gammaValues = Arrays.asList(Double.NaN);
        } else {
            gammaValues = buildGammaValues();
        }
        boolean useBeta = false;
        // Beta is logged and returned whenever the measure is log-normalized, since every run
        // sets the measure's beta, also when a single beta was supplied.
        if (regModel.getNonconfMeasure() instanceof NonconfMeasureFactory.LogNormalizedNonconfMeasureRegression) {
            useBeta = true;
        }

        for (double c : cValues) {
            for (double gamma : gammaValues) {
                for (double beta : betaValues) {
                    // The measure is swapped for a fresh one built from the current beta, so every
                    // run uses its own beta rather than the one left by the previous iteration.
                    if (regModel.getNonconfMeasure() instanceof NonconfMeasureFactory.LogNormalizedNonconfMeasureRegression) {
                        regModel.setNonconfMeasure(NonconfMeasureFactory.getLogNormalizedMeasureRegression(beta));
                    }
                    ((ICPSVMModel) regModel.getICPImplementation()).setC(c);
                    ((ICPSVMModel) regModel.getICPImplementation()).setGamma(gamma);

                    // Cross-validation trains on the model object just configured, so the loop
                    // order C, gamma, beta decides which settings remain on it afterwards.
                    CVResult result = regModel.crossValidate(p, cvFolds, modelCount, calibrationRatio, confidence);

                    boolean validResult = false;
                    if (Math.abs(result.getValidity() - confidence) < tolerance) {
                        validResult = true;
                    }
                    // Builds one line per run, for example "C=(0.03125) ; gamma=(0.125) ;
                    // Validity=0.8 ; Efficency=1.2 ; RMSE=0.5 ;", plus a marker when the run fails
                    // the tolerance test.
                    StringBuilder sb = new StringBuilder(100);
                    sb.append("C=(" + c + ")");
                    if (!gammaIgnored) {
                        sb.append(" ; gamma=(" + gamma + ")");
                    }
                    if (useBeta) {
                        sb.append(" ; beta=(" + beta + ")");
                    }
                    sb.append(" ; Validity=" + Statistics.round(result.getValidity()));
                    sb.append(" ; Efficency=" + Statistics.round(result.getEfficiency()));
                    sb.append(" ; RMSE=" + Statistics.round(result.getRmse()) + " ;");
                    if (!validResult) {
                        sb.append(" Not valid - ignored");
                    }
                    logger.debug(sb.toString());

                    // Flushing after every line makes progress visible while a long search is
                    // still running.
                    if (writer != null) {
                        writer.write(sb.toString() + "\n");
                        writer.flush();
                    }

                    // Lower is better for both RMSE and efficiency. Because the comparison is
                    // strict, a tie keeps the combination tried first.
                    if (validResult) {
                        validModelFound = true;
                        double newBestValue;
                        if (optimizationType == OptimizationType.OPTIMIZE_RMSE) {
                            newBestValue = result.getRmse();
                        } else if (optimizationType == OptimizationType.OPTIMIZE_EFFICIENCY) {
                            newBestValue = result.getEfficiency();
                        } else {
                            // This branch cannot be reached after the type check at the start of
                            // the method.
                            throw new RuntimeException("OptimizationType not supported for regression: " + optimizationType);
                        }
                        if (newBestValue < optimalValue) {
                            optimalValue = newBestValue;
                            optimalC = c;
                            optimalGamma = gamma;
                            optimalBeta = beta;
                        }
                    }

                }
            }
        }
        if (writer != null) {
            writer.flush();
        }
        // Reached when no combination met the validity tolerance, which can happen even if every
        // run finished.
        if (!validModelFound) {
            logger.debug("Found no valid model in the GridSearch");
            throw new GridSearchException("Found no valid model in the Grid Search");
        }
        // The beta-bearing result type is chosen only for the log-normalized measure. Otherwise,
        // optimalBeta is not reported.
        if (useBeta) {
            return new GridSearchResult(optimalC, optimalGamma, optimalBeta, optimalValue, optimizationType);
        } else {
            return new GridSearchResult(optimalC, optimalGamma, optimalValue, optimizationType);
        }
    }

    /**
     * Retrieve the optimal parameters for this classification model using a
     * grid search with cross validation.
     *
     * @param c model
     * @param optimizationType type of optimization, only OPTIMIZE_EFFICIENCY is allowed
     * @return the optimal parameters together with result value
     * @throws IllegalArgumentException thrown if can not start grid search
     * @throws GridSearchException thrown if no valid model was found
     */
    public GridSearchResult gridsearchClassification(
            SignaturesCPClassification c, OptimizationType optimizationType)
            throws IllegalArgumentException, IllegalAccessException, IOException, GridSearchException {

        // A TCP model is rejected before the cast, which would otherwise fail for it.
        if (c.getPredictionModel() instanceof TCPModel) {
            throw new IllegalArgumentException("Grid search is not possible with a TCP implementation");
        }
        return searchClassification(c.getProblem(), (ACPClassification) c.getPredictionModel(), optimizationType);
    }

    public GridSearchResult gridsearchClassification(
            SparsePredictorCPClassification c, OptimizationType optimizationType)
            throws IllegalArgumentException, IllegalAccessException, IOException, GridSearchException {

        // As with regression, the wrapper object must be a SparseModelPredictor.
        return searchClassification(c.getProblem(), ((SparseModelPredictor) c).getClassificationModel(), optimizationType);
    }

    private GridSearchResult searchClassification(Problem p, ACPClassification classifModel, OptimizationType optimizationType)
            throws IllegalArgumentException, IllegalAccessException, IOException, GridSearchException {
        double optimalC = Double.NaN;
        double optimalGamma = Double.NaN;
        double optimalValue = Double.MAX_VALUE;
        boolean validModelFound = false;

        // Only efficiency is accepted. RMSE gets its own message, and any other value, including
        // null, is rejected.
        if (optimizationType == OptimizationType.OPTIMIZE_RMSE) {
            throw new IllegalArgumentException("Classification problems cannot be optimized with regards to RMSE");
        } else if (optimizationType != OptimizationType.OPTIMIZE_EFFICIENCY) {
            throw new IllegalArgumentException("Incorrcect optimizationType: " + optimizationType);
        }

        List<Double> cValues = buildCValues();
        List<Double> gammaValues;
        boolean gammaIgnored = false;
        // The liblinear ICP again gets one NaN gamma, so each C is tried once.
        if (classifModel.getICPImplementation() instanceof LibLinearIcpClassification) {
            gammaIgnored = true;
            gammaValues = Arrays.asList(Double.NaN);
        } else {
            gammaValues = buildGammaValues();
        }

        for (double c : cValues) {
            boolean jump = false;
            for (double gamma : gammaValues) {
                // When gamma is ignored, this stops after the first gamma for each C. The jump
                // flag is set after the first pass.
                if (jump && gammaIgnored) {
                    break;
                }
                jump = true;

                ((ICPSVMModel) classifModel.getICPImplementation()).setC(c);
                ((ICPSVMModel) classifModel.getICPImplementation()).setGamma(gamma);

                CVResult result = classifModel.crossValidate(p, cvFolds, modelCount, calibrationRatio, confidence);
                boolean validResult = false;
                // The same strict tolerance test as in regression decides whether a run may
                // compete.
                if (Math.abs(result.getValidity() - confidence) < tolerance) {
                    validResult = true;
                }

                StringBuilder sb = new StringBuilder(100);
                sb.append("C=(" + c + ")");
                if (!gammaIgnored) {
                    sb.append(" ; gamma=(" + gamma + ")");
                }
                sb.append(" ; Validity=" + Statistics.round(result.getValidity()));
                sb.append(" ; Efficency=" + Statistics.round(result.getEfficiency()) + " ;");
                if (!validResult) {
                    sb.append(" Not valid - ignored");
                }
                logger.debug(sb.toString());

                if (writer != null) {
                    writer.write(sb.toString() + "\n");
                    writer.flush();
                }

                if (validResult) {
                    validModelFound = true;
                    // Smaller efficiency is taken as better, and the comparison uses the same
                    // strict rule as in regression, so ties keep the earlier C.
                    double newBestValue = result.getEfficiency();
                    if (newBestValue < optimalValue) {
                        optimalValue = newBestValue;
                        optimalC = c;
                        optimalGamma = gamma;
                    }
                }
            }
        }
        if (writer != null) {
            writer.flush();
        }
        // Classification also fails with GridSearchException when every combination missed the
        // tolerance.
        if (!validModelFound) {
            logger.debug("Found no valid model in the GridSearch");
            throw new GridSearchException("Found no valid model in the Grid Search");
        }
        // Classification never tunes beta, so the result variant without beta is used, and its
        // toString omits beta.
        return new GridSearchResult(optimalC, optimalGamma, optimalValue, optimizationType);
    }

}

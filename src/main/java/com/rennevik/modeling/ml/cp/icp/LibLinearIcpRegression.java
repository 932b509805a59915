package com.rennevik.modeling.ml.cp.icp;

import com.rennevik.util.Statistics;
import com.rennevik.modeling.commons.auth.InvalidLicenseException;
import com.rennevik.modeling.commons.auth.LicenseChecker;
import com.rennevik.modeling.data.DataRecord;
import com.rennevik.modeling.data.FeatureNodes;
import com.rennevik.modeling.data.SparseFeature;
import com.rennevik.modeling.ml.LibLinearDefaults;
import com.rennevik.modeling.ml.LibLinearLock;
import com.rennevik.modeling.ml.LibLinearUtils;
import com.rennevik.modeling.ml.cp.CPRegressionResult;
import com.rennevik.modeling.ml.cp.nonconf.NonConformityUtils;
import com.rennevik.modeling.ml.cp.nonconf.NonconfMeasureFactory;
import com.rennevik.modeling.ml.cp.nonconf.NonconfMeasureRegression;
import com.rennevik.modeling.ml.splits.DataSplit;

import de.bwaldvogel.liblinear.Feature;
import de.bwaldvogel.liblinear.Linear;
import de.bwaldvogel.liblinear.Model;
import de.bwaldvogel.liblinear.Parameter;
import de.bwaldvogel.liblinear.Problem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.javatuples.Pair;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of an Inductive Conformal Predictor for Regression using the LibLinear library.
 */
public class LibLinearIcpRegression extends ICPRegressionModelBase {
    /**
     * The logger used in this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(LibLinearIcpRegression.class);

    /**
     * The LibLinear y-model.
     */
    private Model yModel = null;

    /**
     * The LibLinear error model (for error-related nonconformity measures)
     */
    private Model eModel = null;

    /**
     * The LibLinear parameters.
     */
    private Parameter parameters = null;


    /**
     * Create a new ICP with default LibLinear hyperparameters.
     * <ul>
     * <li>svm_c = 50</li>
     * <li>epsilon = 0.001</li>
     * <li>svm_p = 0.1</li>
     * <li>nonconf = the default regression measure of {@link NonconfMeasureFactory}</li>
     * </ul>
     */
    public LibLinearIcpRegression() {
        // The same default hyperparameters as classification, with the default regression measure.
        this(50, 0.001, 0.1, NonconfMeasureFactory.getDefaultRegression());
    }

    /**
     * Create a new ICP with the given hyperparameters.
     *
     * @param c            the <tt>C</tt>-value (see {@link #setC(double)})
     * @param eps          the <tt>epsilon</tt>-value (see {@link #setEpsilon(double)})
     * @param p            the <tt>p</tt>-value (see {@link #setP(double)})
     * @param nonconfMeasure the nonconformity measure
     */
    private LibLinearIcpRegression(double c, double eps, double p, NonconfMeasureRegression nonconfMeasure) {
        super();
        this.svmC = c;
        this.svmP = p;
        this.epsilon = eps;
        this.nonconfMeasure = nonconfMeasure;
        // The Parameter object mirrors C, eps and p; the setters below keep both in step.
        this.parameters = new Parameter(LibLinearDefaults.REGRESSION_SOLVER, c, eps, p);
        // Turns off LibLinear's console output for the whole process.
        Linear.setDebugOutput(null);
    }

    /**
     * Setting the C-hyperparameter for the SVM.
     *
     * @param c the C-value
     */
    @Override
    public void setC(double c) {
        this.svmC = c;
        parameters.setC(c);
    }

    /**
     * Setting the P-hyperparameter for the SVM.
     *
     * @param p the P-value
     */
    @Override
    public void setP(double p) {
        this.svmP = p;
        parameters.setP(p);
    }

    /**
     * LibLinear does not have gamma, so this returns Not-a-number.
     *
     * @return gamma (=NaN)
     */
    @Override
    public double getGamma() {
        return Double.NaN;
    }

    /**
     * LibLinear does not have gamma, so calling this method will have no effect.
     */
    @Override
    public void setGamma(double g) {
    }


    /**
     * Setting the Epsilon-hyperparameter for the SVM.
     *
     * @param eps the Epsilon-value
     */
    @Override
    public void setEpsilon(double eps) {
        this.epsilon = eps;
        parameters.setEps(eps);
    }

    /**
     * Get the LibLinear parameters.
     *
     * @return the LibLinear paramaters object
     */
    @Override
    public Parameter getLibLinearParameters() {
        return parameters;
    }

    /**
     * Setting the parameter-object of the SVM.
     *
     * @param param the new LibLinear parameters
     */
    @Override
    public void setLibLinearParameters(Parameter param) {
        // The object is kept by reference and the mirrored fields are read back from it.
        this.parameters = param;
        this.svmC = parameters.getC();
        this.svmP = parameters.getP();
        this.epsilon = parameters.getEps();
    }


    /**
     * Calculate the LibLinear model based on a data-split.
     * Nonconformity scores are calculated for each observation
     * using the generated model.
     *
     * @param icpdata the data in an ICPDataset that the model should be build upon
     * @throws IllegalArgumentException if <tt>icpdata</tt> is <tt>null</tt>
     */
    @Override
    public void train(DataSplit icpdata) {
        // A null dataset is rejected before the lock is taken, so this failure cannot leave the
        // lock held.
        if (icpdata == null)
            throw new IllegalArgumentException("ICPDataset cannot be null");

        logger.debug("Training liblinear model..." );

        /*
         * We are storing three objects here: the y-model, the e-model and
         * all the alpha values.
         *
         * First step is to transform the input-list
         * into the libLinear-friendly format.
         */
        logger.trace("Requiring LibLinear-lock");
        // The y-model, the e-model and all calibration predictions are made under one lock, which
        // is released even if an exception occurs.
        LibLinearLock.acquire();
        try {
        // Resetting the default pseudo-generator "ensures" that the same data yields the same model
        Linear.resetRandom();
        Problem trainProblem = LibLinearUtils.createTrainingProblem(icpdata);
        logger.debug("Finished setting up liblinear trainProblem");
        yModel = Linear.train(trainProblem, parameters);
        logger.debug("Finished training the y-model");

        // some nonconformity scores also need an error-estimate.
        if (nonconfMeasure.requiresErrorModel()) {
            /*
             * Create an error-model based on the trained y-model.
             * The response-value must explicitly be set here. In the y-model,
             * we have the real numeric value as a response, otherwise we use
             * the errors dependent of the used nonconformity score.
             */

            // create the base for the problem.
            // must be the same! Thus the different instances must have the same index
            List<Double> errorValues = new ArrayList<>(trainProblem.l);

            // calculate the errors. Note: this sets the response to the
            // errors -- so _do not_ use these for final scoring!
            for (int i = 0; i < trainProblem.l; i++) {
                // The error model reuses the same feature rows in the same order, so each error
                // lines up with its own record.
                Feature[] d = trainProblem.x[i];
                double yhat = Linear.predict(yModel, d);
                // All errors are computed before any y value is overwritten, since each prediction
                // uses the model trained on the original responses.
                errorValues.add(nonconfMeasure.errorModelResponseValue(trainProblem.y[i], yhat));
            }
            for (int i = 0; i < trainProblem.l; i++) {
                // This overwrites the training responses in place; trainProblem holds errors from
                // now on and must not be used for the y-model again.
                trainProblem.y[i] = errorValues.get(i);
            }

            // lastly, train a liblinear model using the errors as response.
            eModel = Linear.train(trainProblem, parameters);
            logger.debug("Finished training the e-model");

        }


        // lastly, we have to generate the nonconformity scores
        alphas = new ArrayList<Double>(icpdata.getCalibrationSet().size());

        // we need the calibraton feature arrays
        List<Feature[]> xcalib = LibLinearUtils.createFeatureArrays(icpdata.getCalibrationSet());
        for (int i = 0; i < icpdata.getCalibrationSet().size(); i++) {
            // predict the record
            double yhat = Linear.predict(yModel, xcalib.get(i));
            // Stays 0 when the measure does not need an error model, and the measure receives that
            // 0.
            double ehat = 0;
            if (nonconfMeasure.requiresErrorModel()) {
                ehat = Linear.predict(eModel, xcalib.get(i));
            }
            // get the true label
            DataRecord r = icpdata.getCalibrationSet().get(i);
            // For a calibration record with label 3.0, a prediction of 2.5 and an error estimate
            // of 0.4, all three values go to the measure to get one score.
            double y = r.getLabel();
            // then calculate the nonconf-score based on the scores
            alphas.add(nonconfMeasure.calculateNonconfValue(y, yhat, ehat));
        }
        } finally {
            logger.trace("Releasing LibLinear-lock");
            LibLinearLock.release();
        }


        // finally, sort these list
        Collections.sort(alphas);
        logger.debug("Calculated all Alphas");


        // we also need the minimum and maximum numeric value
        this.minTarget = icpdata.getMinObservation();
        this.maxTarget = icpdata.getMaxObservation();
        logger.debug("MinObservation: " + minTarget + " ; MaxObservation: " + maxTarget);

        // finally we store the number of observations this model was generated from
        this.numObservations = icpdata.getNumObservations();
        logger.debug("Used " + numObservations + " records when training the ICP model");
        logger.debug("LibLinear training finished.");
    }

    /**
     * Predict a model for each singificance level.
     *
     * @param record the features describing the object.
     * @param significanceLevels the significance level(s) for which we want intervals.
     * @return a list with {@link com.rennevik.modeling.ml.cp.CPRegressionResult regression intervals} for each significance-level
     */
    @Override
    public final List<CPRegressionResult> predictAll(List<SparseFeature> record, List<Double> significanceLevels)
            throws IllegalAccessException, InvalidLicenseException {
        // Create a feature-node-array from the list of SparseFeatures
        Feature[] nodes = new Feature[record.size()];
        // Features are converted before the license and model checks, so conversion errors show up
        // even for an untrained model.
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = FeatureNodes.convert(record.get(i)).toFeatureNode();
        }
        LicenseChecker.checkLicense();
        // Without a trained model, we cannot predict anything
        if (yModel == null) {
            throw new IllegalAccessException("Model not trained");
        }

        // ...same if we do not have a nonconformity measure
        if (nonconfMeasure == null) {
            throw new IllegalAccessException("No nonconformity measure set");
        }

        logger.trace("Requiring LibLinear-lock");
        LibLinearLock.acquire();
        double yHat;
        double eHat = 0;
        try {
            yHat = Linear.predict(yModel, nodes);
            // predict the univariate expected error
            if (nonconfMeasure.requiresErrorModel()) {
                // The error model is used only when the measure requires one; otherwise eHat stays 0.
                eHat = Linear.predict(eModel, nodes);
            }
        } finally {
            logger.trace("Releasing LibLinear-lock");
            LibLinearLock.release();
        }

        // then finally calculate intervals using the e-hat generated for this one record.
        Map<Double, Double> levelsWithRanges = calculateIntervals(eHat, significanceLevels);
        logger.trace("Prediction: y_hat=" + yHat + "  e_hat=" + eHat + "  y_ints=" + levelsWithRanges);

        List<CPRegressionResult> res = new ArrayList<>();
        if (levelsWithRanges != null && levelsWithRanges.size() != 0) {
            for (Map.Entry<Double, Double> pair : levelsWithRanges.entrySet()) {
                // Each interval is centred on yHat with the width found for that significance
                // level.
                Pair<Double, Double> range = Statistics.createInterval(yHat, pair.getValue());
                Double slevel = pair.getKey();
                Double range1 = pair.getValue();
                CPRegressionResult intv = new CPRegressionResult(yHat, range1, range, slevel, minTarget, maxTarget, eHat);
                res.add(intv);
            }
        } else {
            res.add(new CPRegressionResult(yHat, eHat));
        }
        return res;
    }


    @Override
    protected final void writeComponents(OutputStream modelStream, OutputStream errorModelStream, OutputStream alphasStream, OutputStream nonconfMsrStream)
            throws IOException {
        // just save the y-model
        LibLinearUtils.writeModel(yModel, modelStream);
        logger.debug("Wrote y-model to stream");

        // No error model is written when none was trained, so the error stream can be empty;
        // reading handles that case.
        if (eModel != null) {
            // save error-model
            LibLinearUtils.writeModel(eModel, errorModelStream);
            logger.debug("Wrote e-model to stream");
        }

        // save the actuall nonconformity measure
        NonConformityUtils.saveNonconfMeasureToStream(nonconfMsrStream, nonconfMeasure);
        logger.debug("Wrote nonconformity-measure to stream");

        // store the alphas
        super.writeAlphas(alphasStream);
        logger.debug("Wrote alphas to stream");
    }


    @Override
    protected final void readComponents(InputStream modelStream, InputStream errorModelStream, InputStream alphasStream, InputStream nonconfMsrStream)
            throws IOException, IllegalArgumentException {

        // load the y model
        // note that the model might be faulty.
        // Currently, the only way to find that out is by looking for some common Exceptions
        // and generate our own IllegalArgumentExceptions. Else, we must assume that the model
        // is correctly generated by LibLinear.
        try {
            yModel = LibLinearUtils.readModel(modelStream);
            logger.debug("loaded y model");
        } catch (IllegalArgumentException ex) {
            // Abort if we cannot load the model.
            logger.debug("Could not load a LibLinear model from given file, it might be a LibSVM file (y-model)");
            throw new IllegalArgumentException("Could not load a LibLinear model from given file, it might be a LibSVM file");
        }

        // load the nonconformity measure
        try {
            nonconfMeasure = NonConformityUtils.loadNonconfRegressionMeasure(nonconfMsrStream);
            if (nonconfMeasure != null)
                logger.debug("Loaded nonconfMeasure");
        } catch (IllegalArgumentException ex) {
            logger.debug("Could not load a nonconformity measure from the given file");
            throw new IllegalArgumentException("Could not load a nonconformity measure from the given file, is this an old model?");
        }


        // load the e model (if required)
        if (nonconfMeasure == null || nonconfMeasure.requiresErrorModel()) {
            // error model is assumed based on fact that we (might) have an nonconformity measure
            // and if this nonconformity measure need an error model.
            // in any case, if we have an error model in the stream, then we can just load that.
            try {

                eModel = LibLinearUtils.readModel(errorModelStream);
                logger.debug("loaded e model");
            } catch (IllegalArgumentException ex) {
                // if no nonconformity measure is set, there might not be an error model in the stream.
                // But if we have a measure that requires an error model, then we throw the exception
                if (nonconfMeasure == null) {
                    // log it, but continue
                    logger.debug("Could not load any error model, but the nonconformity-measure was a custom one, so there might not be an error-model!");
                } else {
                    // This check is always true here, because a non-null measure only reaches this
                    // branch when it requires an error model.
                    if (nonconfMeasure.requiresErrorModel()) {
                        logger.debug("Could not load a LibLinear model from given file, it might be a LibSVM file (e-model)");
                        throw new IllegalArgumentException("Could not load a LibLinear model from given file, it might be a LibSVM file");
                    }
                }
            } catch (IOException ex) {
                // the model might have 0 length, so nothing was written to the stream.
                // This if the nonconformity measure does not require a model; a measure that does
                // require one gets the exception
                logger.debug("Could not load a LibLinear e-model, perhaps due to no e-model is required? Nonconf is: " + nonconfMeasure);
                if (nonconfMeasure != null)
                    throw ex;
            }
        } else {
            logger.debug("ICP does not require e_model based on nonconformity measure");
        }

        // load the nonconformity-scores
        try {
            super.readAlphas(alphasStream);
            logger.debug("loaded alphas");
        } catch (IOException ex) {
            logger.debug("Could not load alphas from stream, this might not be a regression problem?");
            throw new IllegalArgumentException("Could not load alphas from stream, this might not be a regression problem?");
        }

    }

    /**
     * Get a readable information-string about the model.
     *
     * @return Human readable info
     */
    @Override
    public String getICPInfo() {
        return "LibLinear Regression";
    }

    /**
     * Get a JSONObject with all interesting properties from the model.
     *
     * @return a JSON containing the properties of the model and the nonconformity measure
     */
    @Override
    public JSONObject getProperties() {
        JSONObject ret = super.getProperties();
        ret.put("isClassification", false);
        ret.put("impl", "liblinear");
        // This throws if no nonconformity measure is set.
        ret.put("nonconf.measure.info", nonconfMeasure.getInfo());
        ret.put("num.observations", numObservations);
        return ret;
    }

    /**
     * Clone an ICP.
     * Note: the nonconformity measure is kept as is. The generated model is not kept.
     *
     * @return a copy of the current ICP.
     */
    @Override
    public final ICPRegressionModelBase copy() {
        LibLinearIcpRegression ret = new LibLinearIcpRegression(this.svmC, this.epsilon, this.svmP, this.nonconfMeasure);
        // clone the LibLinear parameters
        if (parameters != null) {
            // The parameters are copied so the two objects do not share settings; the models and
            // alphas are not copied.
            ret.parameters = LibLinearUtils.copyParameters(parameters);
        }
        ret.setStepsize(this.getStepsize());
        ret.numObservations = this.numObservations;
        return ret;
    }

    /**
     * Get out the actual model from this ICP object.
     *
     * @return a LibLinear {@link de.bwaldvogel.liblinear.Model Model} object
     */
    @Override
    public final Object getModel() {
        // Only the y-model is returned; the error model cannot be reached through this method.
        return yModel;
    }

    
}

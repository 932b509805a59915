package com.rennevik.modeling.ml.cp.icp;

import com.rennevik.modeling.commons.auth.InvalidLicenseException;
import com.rennevik.modeling.commons.auth.LicenseChecker;
import com.rennevik.modeling.data.DataRecord;
import com.rennevik.modeling.data.FeatureNodes;
import com.rennevik.modeling.data.SparseFeature;
import com.rennevik.modeling.ml.LibLinearDefaults;
import com.rennevik.modeling.ml.LibLinearLock;
import com.rennevik.modeling.ml.LibLinearUtils;
import com.rennevik.modeling.ml.cp.nonconf.NonConformityUtils;
import com.rennevik.modeling.ml.cp.nonconf.NonconfMeasureClassification;
import com.rennevik.modeling.ml.cp.nonconf.NonconfMeasureFactory;
import com.rennevik.modeling.ml.splits.DataSplit;

import de.bwaldvogel.liblinear.Feature;
import de.bwaldvogel.liblinear.FeatureNode;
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

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of an Inductive Conformal Predictor for Classification using the LibLinear library.
 */
public class LibLinearIcpClassification extends AbstractICPModel {
    /**
     * the logger used in this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(LibLinearIcpClassification.class);

    /**
     * the LibLinear parameters.
     */
    private Parameter parameters = null;
    /**
     * the LibLinear model.
     */
    private Model model = null;

    /**
     * Create a new ICP with default LibLinear hyperparameters.
     * <ul>
     * <li>svm_c = 50</li>
     * <li>epsilon = 0.001</li>
     * <li>svm_p = 0.1</li>
     * <li>nonconf = the default classification measure of {@link NonconfMeasureFactory}</li>
     * </ul>
     */
    public LibLinearIcpClassification() {
        // The default values are passed straight to the private constructor, so the field values
        // and the LibLinear Parameter object start out identical.
        this(50, 0.001, 0.1, NonconfMeasureFactory.getDefaultClassification());
    }

    /**
     * Create a new ICP with the given hyperparameters.
     *
     * @param c            the <tt>C</tt>-value (see {@link #setC(double)})
     * @param eps          the <tt>epsilon</tt>-value (see {@link #setEpsilon(double)})
     * @param p            the <tt>p</tt>-value (see {@link #setP(double)})
     * @param nonconfMeasure the nonconformity measure
     */
    private LibLinearIcpClassification(double c, double eps, double p, NonconfMeasureClassification nonconfMeasure) {
        super();
        this.svmC = c;
        this.epsilon = eps;
        this.svmP = p;
        this.nonconfMeasure = nonconfMeasure;
        // The Parameter object is a second copy of C, eps and p; every setter below writes both so
        // the fields and the solver settings never drift apart.
        this.parameters = new Parameter(LibLinearDefaults.CLASSIFICATION_SOLVER, c, eps, p);
        // Turns off LibLinear's console output; this is a static setting, so it affects every
        // LibLinear user in the process, not only this instance.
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
        // This writes into the shared Parameter object, so a caller holding the reference from
        // getLibLinearParameters sees the change too.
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
     * LibLinear does not have Gamma, so this returns Not-a-number.
     *
     * @return <tt>NaN</tt>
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
     * @param parameters the new LibLinear parameters
     */
    @Override
    public void setLibLinearParameters(Parameter parameters) {
        // The object is kept by reference, not copied, and the mirrored fields are refreshed from
        // it so getters report the solver's actual settings.
        this.parameters = parameters;
        this.svmC = this.parameters.getC();
        this.svmP = this.parameters.getP();
        this.epsilon = this.parameters.getEps();
    }

    /**
     * Predicts the p-values of the object (supposedly) described by the feature list.
     * <p/>
     * The prediction is done by first predicting the decision values of the object.
     * Next, for each possible label, the p-value is calculated by the nonconformity measure
     * using the nonconformity scores of that label.
     * <p/>
     * Note: the size of the returned array depends on how many class-labels exist in the model.
     * <p/>
     *
     * @param features the features describing the object.
     * @return the p-values, one per class-label
     * @throws IllegalAccessException if model has not been trained or no nonconformity measure is set
     * @throws InvalidLicenseException if integration is not allowed.
     */
    @Override
    public final double[] predict(List<SparseFeature> features) throws IllegalAccessException, InvalidLicenseException {
        // Calculate the p-values based on the nonconformity measure.
        // See the calculatePvalue-method of the measure for details about how the p-value for each
        // label is calculated.

        // Create a feature-node-array from the list of SparseFeatures
        Feature[] nodes = new FeatureNode[features.size()];
        // Features are converted before the license and model checks, so a bad feature fails here
        // even when the model is untrained.
        for (int i = 0; i < features.size(); i++) {
            nodes[i] = FeatureNodes.convert(features.get(i)).toFeatureNode();
        }
        // The license is checked on every prediction, before any state of the model is touched.
        LicenseChecker.checkLicense();
        // Without a trained model, we cannot predict anything
        if (model == null) {
            throw new IllegalAccessException("Model not trained");
        }

        // ...same if we do not have a nonconformity measure
        if (nonconfMeasure == null) {
            throw new IllegalAccessException("No nonconformity measure set");
        }

        logger.trace("Requiring LibLinear-lock");
        // LibLinear calls are serialized through a global lock; the finally block releases it
        // even when an exception is thrown.
        LibLinearLock.acquire();
        double predictedY;
        double noncfScoreA;
        double[] pvalues;
        try {
            // Two slots hold the decision values; this assumes a two-class model, since LibLinear
            // fills one value per class beyond two.
            double[] predictionNoncf = new double[2];
            // lets predict
            // note that the class 0 = A and class 1 = B!!!
            predictedY = Linear.predictValues(model, nodes, predictionNoncf);
            // the decision value of the first class
            noncfScoreA = predictionNoncf[0];
            // calculate p-values
            pvalues = new double[numClasses];
            for ( int i = 0; i < numClasses; i++){
                // Each label is scored against its own sorted calibration list, so alphas must have
                // one list per class in the same order as the class indices.
                pvalues[i] = nonconfMeasure.calculatePvalue( alphas.get(i), i, predictionNoncf);
            }
        } finally {
            logger.trace("Releasing LibLinear-lock");
            LibLinearLock.release();
        }

        // This log line reads pvalues[0] and pvalues[1], so it needs at least two classes.
        logger.trace("pred=" + predictedY + "  noncf=" + noncfScoreA + "  p-values=[" + pvalues[0] + "," + pvalues[1] + "]");
        return pvalues;
    }

    /**
     * Calculate the model.
     *
     * @param icpdata the data in an ICPDataset that the model should be build upon
     */
    @Override
    public void train(DataSplit icpdata) {

        logger.debug("Training liblinear model...");

        /*
         * The training of the LibLinear model is no different than
         * when using the library in standard case.
         */
        logger.trace("Requiring LibLinear-lock");
        // Training, the calibration predictions and the random reset all happen under one lock so
        // no other thread can reseed or use LibLinear in between.
        LibLinearLock.acquire();
        try {
        // Resetting the default pseudo-generator "ensures" that the same data yields the same model
        Linear.resetRandom();
        Problem trainProblem = LibLinearUtils.createTrainingProblem(icpdata);
        logger.debug("Finished setting up the LibLinear training problem");
        model = Linear.train(trainProblem, parameters);
        logger.debug("Finished training the y-model");

        // the alphas are calculated by predicting each calibration record and then
        // compare to the true class.
        // Initiate the lists
        alphas = new ArrayList<>();
        for (int i = 0; i < numClasses; i++) {
            // The capacity is only a sizing hint of two thirds of the calibration set; the lists
            // grow as needed.
            alphas.add(new ArrayList<Double>((2 * icpdata.getCalibrationSet().size()) / 3));
        }

        List<Feature[]> xcalib = LibLinearUtils.createFeatureArrays(icpdata.getCalibrationSet());
        for (int i = 0; i < icpdata.getCalibrationSet().size(); i++) {
            // predict the record
            double[] predictedScores = new double[2]; // we need to ask for the scores
            Linear.predictValues(model, xcalib.get(i), predictedScores);

            // first, get the true label
            DataRecord r = icpdata.getCalibrationSet().get(i);
            // The label is cast to an int and used as a list index, so calibration labels must be
            // whole numbers from 0 to numClasses - 1, or the get below fails.
            int trueClass = (int) r.getLabel();

            // then calculate the nonconf-score based on the scores
            double noncf = nonconfMeasure.calculateNonconfValue(trueClass, predictedScores);

            // lastly, add to the alphas (which is a list of lists)
            alphas.get(trueClass).add(noncf);
        }
        } finally {
            logger.trace("Releasing LibLinear-lock");
            LibLinearLock.release();
        }

        // Sorting comes after the lock is released because it touches only this object's lists.
        for (List alpha : alphas) Collections.sort(alpha);
        logger.debug("nonconf scores computed");

        // Lastly we store the number of observations used to generate this model.
        numObservations = icpdata.getNumObservations();
        logger.debug("Used " + numObservations + " records when training the ICP model");
        logger.debug("LibLinear classification training finished.");
    }


    /**
     * Save the underlying LibLinear model (+ calculated nonconformity scores and the nonconformity measure) to an output-stream.
     *
     * @param modelStream      the stream where the model will be saved
     * @param alphasStream     the stream where the nonconformity scores will be saved
     * @param nonconfMsrStream the stream where the nonconformity measure will be saved
     * @throws IOException
     * @throws IllegalAccessException
     */
    @Override
    protected final void saveModel(OutputStream modelStream, OutputStream alphasStream, OutputStream nonconfMsrStream)
            throws IOException, IllegalAccessException {
        // just save the liblinear model
        LibLinearUtils.writeModel(model, modelStream);
        logger.debug("Wrote model to stream");

        // save the actual nonconformity measure
        NonConformityUtils.saveNonconfMeasureToStream(nonconfMsrStream, nonconfMeasure);
        logger.debug("Wrote nonconformity-measure to stream");

        // store the nonconf scores
        super.writeAlphas(alphasStream);
        logger.debug("Wrote nonconforimity lists to stream");
    }


    /**
     * Load a precalculated model from a stream.
     *
     * @param modelStream      the stream to read the model from
     * @param alphasStream     the stream to read the calculated nonconformity scores from
     * @param nonconfMsrStream the stream to read the nonconformity measure scheme from
     * @throws IOException                      if the load could not be completed.
     * @throws IllegalArgumentException         if the model is not an actual liblinear model.
     */
    @Override
    protected final void loadModel(InputStream modelStream, InputStream alphasStream, InputStream nonconfMsrStream)
            throws IOException, IllegalArgumentException {

        // load the liblinear model
        // note that the model might be faulty.
        // Currently, the only way to find that out is by looking for some common Exceptions
        // and generate our own IllegalArgumentExceptions. Else, we must assume that the model
        // is correctly generated by LibLinear.

        try {
            model = LibLinearUtils.readModel(modelStream);
            logger.debug("loaded model");
        } catch (IllegalArgumentException ex) {
            // Abort if we cannot load the model.
            logger.debug("Could not load a LibLinear model from given file, it might be a LibSVM file (model)");
            // The cause is dropped and replaced by one message, so the original parse error shows
            // only in the debug log.
            throw new IllegalArgumentException("Could not load a LibLinear model from given file, it might be a LibSVM file");
        }

        // load the nonconformity measure
        try {
            nonconfMeasure = NonConformityUtils.loadNonconfClassificationMeasure(nonconfMsrStream);
            if (nonconfMeasure != null)
                logger.debug("Loaded nonconfMeasure");
        } catch (IllegalArgumentException ex) {
            logger.debug("Could not load a nonconformity measure from the given file");
            throw new IllegalArgumentException("Could not load a nonconformity measure from the given file, is this an old model?");
        }

        // load the nonconformity-scores
        try {
            super.readAlphas(alphasStream);
            logger.debug("loaded nonconformity lists");
        } catch (IOException ex) {
            logger.debug("Could not load nonconformities from stream, this might not be a classification model?");
            throw new IllegalArgumentException("Could not load nonconformity lists from stream, this might not be a classification model?");
        }
    }

    /**
     * Get a readable information-string about the model.
     *
     * @return Human readable info
     */
    @Override
    public String getICPInfo() {
        return "LibLinear Classification";
    }

    /**
     * Get a JSONObject with all interesting properties from the model.
     *
     * @return a JSON containing the properties of the model and the nonconformity measure
     */
    @Override
    public JSONObject getProperties() {
        JSONObject ret = super.getProperties();
        ret.put("isClassification", true);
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
    public final AbstractICPModel copy() {
        // create a new object with the same hyperparameters
        LibLinearIcpClassification ret = new LibLinearIcpClassification(svmC, epsilon, svmP, nonconfMeasure);
        // clone the LibLinear parameters
        if (parameters != null) {
            // The parameters are copied so later setter calls on either object do not change the
            // other; the trained model and alphas are not carried over.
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
        return model;
    }

    
}

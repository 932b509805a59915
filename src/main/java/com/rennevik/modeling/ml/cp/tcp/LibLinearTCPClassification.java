/*
 * Trains a two-class transductive conformal predictor with LibLinear. train only gathers all
 * records into a LibLinear Problem that has one spare slot at the end. Each predict puts the
 * example in that slot and retrains once per class. pValue labels the spare slot with a candidate
 * class, trains a model, and ranks the example's signed decision value among the values of
 * training records with that class. The Problem, its spare slot and the Parameter are shared
 * mutable state, so predict and calculateGradient hold the LibLinearLock while they change them,
 * and train must run before either of them.
 */
package com.rennevik.modeling.ml.cp.tcp;

import com.rennevik.util.Statistics;
import com.rennevik.modeling.SeedGenerator;
import com.rennevik.modeling.commons.auth.InvalidLicenseException;
import com.rennevik.modeling.commons.auth.LicenseChecker;
import com.rennevik.modeling.data.DataRecord;
import com.rennevik.modeling.data.FeatureNodes;
import com.rennevik.modeling.data.SparseFeature;
import com.rennevik.modeling.data.SparseFeatureImpl;
import com.rennevik.modeling.ml.CVResult;
import com.rennevik.modeling.ml.GradientResult;
import com.rennevik.modeling.ml.LibLinearDefaults;
import com.rennevik.modeling.ml.LibLinearLock;
import com.rennevik.modeling.ml.LibLinearUtils;
import com.rennevik.modeling.ml.base.Learner;

import de.bwaldvogel.liblinear.Feature;
import de.bwaldvogel.liblinear.FeatureNode;
import de.bwaldvogel.liblinear.Linear;
import de.bwaldvogel.liblinear.Model;
import de.bwaldvogel.liblinear.Parameter;
import de.bwaldvogel.liblinear.Problem;
import de.bwaldvogel.liblinear.SolverType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibLinearTCPClassification extends TCPClassification {
    private final static Logger logger = LoggerFactory
            .getLogger(LibLinearTCPClassification.class);
    /**
     * Set to 2 by the constructor and changed only by mergeFrom; predict computes one p-value for
     * each class below this count.
     */
    private Integer numClasses;
    /**
     * Label names returned by getLabels; they default to "0.0" and "1.0".
     */
    private List<String> labels;
    /**
     * Kept equal to the base-class C, P and epsilon by the overridden setters and by
     * setLibLinearParameters.
     */
    private Parameter parameters;
    /**
     * Holds every training record plus one final slot at index l - 1 for the example being
     * predicted; the label of that slot is overwritten during prediction.
     */
    private Problem trainingProblem;
    /**
     * Set by train and cleared by mergeFrom, which leaves trainingProblem in place.
     */
    private boolean trained;


    /**
     * Sets the base-class fields and builds a matching LibLinear Parameter; setDebugOutput(null)
     * turns off LibLinear's console output.
     */
    private LibLinearTCPClassification
            (double c, double epsilon, double p, SolverType solverType) {
        super();
        numClasses = 2;
        labels = Arrays.asList("0.0", "1.0");
        C = c;
        this.epsilon = epsilon;
        P = p;
        this.parameters = new Parameter(solverType, c, epsilon, p);
        Linear.setDebugOutput(null);
    }

    /**
     * Defaults are C 50.0, epsilon 0.001, p 0.1 and the default classification solver.
     */
    public LibLinearTCPClassification() {
        this(50.0, 0.001,
                0.1, LibLinearDefaults.DEFAULT_CLASSIFICATION_SOLVER);
    }

    /**
     * Each of these setters updates both the base field and the LibLinear Parameter, so the two
     * stay equal.
     */
    @Override
    public void setC(double c) {
        super.setC(c);
        this.parameters.setC(c);
    }

    @Override
    public void setP(double p) {
        super.setP(p);
        this.parameters.setP(p);
    }


    @Override
    public void setEpsilon(double epsilon) {
        super.setEpsilon(epsilon);
        this.parameters.setEps(epsilon);
    }

    @Override
    public Parameter getLibLinearParameters() {
        return parameters;
    }


    /**
     * Stores the given Parameter itself, not a copy, then copies its C, P and eps into the base
     * fields.
     */
    @Override
    public void setLibLinearParameters(Parameter parameters) {
        this.parameters = parameters;
        C = parameters.getC();
        P = parameters.getP();
        epsilon = parameters.getEps();
    }

    @Override
    public List<String> getLabels() {
        return labels;
    }


    @Override
    public String getTCPInfo() {
        return "LibLinear TCP Classification";
    }


    /**
     * Adds classification flags to the SVM properties that the base class builds.
     */
    @Override
    public JSONObject getProperties() {
        JSONObject object = super.getProperties();
        object.put("isClassification", true);
        object.put("modelingType", 5);
        object.put("impl", "liblinear");
        return object;
    }

    /**
     * Builds an untrained instance with the same C, epsilon, P and solver type; training data,
     * labels and numClasses are not carried over, so the copy starts with their defaults.
     */
    private LibLinearTCPClassification duplicate() {
        LibLinearTCPClassification m = new LibLinearTCPClassification(C,
                epsilon, P, parameters.getSolverType());

        return m;
    }

    @Override
    public int getNumClasses() {
        return numClasses;
    }


    /**
     * No fitting happens here: it merges the main, modeling-exclusive and calibration-exclusive
     * records and stores them, plus one empty example, as the LibLinear problem, and the models
     * are trained later inside pValue. Throws IllegalArgumentException when problem is null or has
     * no records, and a RuntimeException from moveClassZeroFirst when no record has label 0.
     */
    @Override
    public final void train(com.rennevik.modeling.data.Problem problem)
            throws IllegalArgumentException, InvalidLicenseException {
        if (problem == null || problem.getNumRecords() <= 0) {
            throw new IllegalArgumentException("Number of records cannot be 0");
        } else {
            List<DataRecord> records = new ArrayList<>(
                    problem.getNumRecords());
            records.addAll(problem.getDataset().getRecords());
            records.addAll(problem.getModelingExclusiveDataset().getRecords());
            records.addAll(
                    problem.getCalibrationExclusiveDataset().getRecords());
            // Reorders the records so that the first record handed to LibLinear has class 0.
            moveClassZeroFirst(records);
            List<Feature[]> features = LibLinearUtils.toFeatureVectors(records);
            // Empty slot for the example to predict
            features.add(new Feature[0]);
            // One label per record plus the spare slot, which starts at 0 and is relabelled in
            // pValue.
            double[] testLabels = new double[records.size() + 1];
            for (int i = 0; i < records.size(); i++) {
                testLabels[i] = records.get(i).getLabel();
            }
            testLabels[testLabels.length - 1] = 0;

            this.trainingProblem = new Problem();
            this.trainingProblem.x =
                    features.toArray(new Feature[features.size()][0]);
            this.trainingProblem.y = testLabels;
            // l counts the spare slot, so with 10 records l is 11 and the example sits at index
            // 10.
            this.trainingProblem.l = features.size();
            // setExample may later raise n if an example uses a higher feature index.
            this.trainingProblem.n = problem.getNumAttributes();
            this.trained = true;
        }
    }

    /**
     * Computes a p-value for each class for the given example.
     *
     * @param example
     *            The example to test.
     * @return a double[] with the p-value for each class.
     * @throws InvalidLicenseException if the license is not valid.
     * @throws IllegalAccessException  If the model has not been trained.
     */
    @Override
    public double[] predict(List<SparseFeature> example)
            throws InvalidLicenseException, IllegalAccessException {
        // The license is checked before the trained state, so an unlicensed call fails with
        // InvalidLicenseException even on an untrained model.
        LicenseChecker.checkLicense();
        if (!this.trained || this.trainingProblem == null || trainingProblem.l <= 0) {
            throw new IllegalAccessException(
                    "trainingData is not set, " + "use the "
                            + "'train(Problem)' method to set "
                            + "the training data");
        } else if (example == null) {
            throw new IllegalArgumentException("cannot send null "
                    + "reference as example");
        } else {
            logger.debug("Predict liblinear TCP mondrian 2-class. "
                    + "Training set of " + (trainingProblem.l - 1) + " examples");

            // Overwrites the spare slot, and the example stays there after predict returns;
            // calculateGradient relies on this when it perturbs it.
            setExample(example);

            logger.trace("Requiring LibLinear-lock");
            // pValue acquires the (re-entrant) lock again for each class.
            LibLinearLock.acquire();
            double[] pValues = new double[numClasses];
            StringBuilder sb = new StringBuilder("P-values: [");
            try {
            // There is one retrain per class, so with numClasses 2 each call trains two LibLinear
            // models.
            for (int y = 0; y < numClasses; y++) {
                pValues[y] = pValue(trainingProblem, y);
                sb.append(pValues[y]);
                if (y < numClasses - 1) {
                    sb.append(" ; ");
                }
            }
            } finally {
            logger.trace("Releasing LibLinear-lock");
            LibLinearLock.release();
            }
            sb.append("]");
            logger.debug(sb.toString());
            return pValues;
        }
    }

    // Computes the p-value of the given class for the example in the last
    // slot of the problem: the example is labelled with that class, a model
    // is trained and its score is ranked among the training examples of the
    // same class.
    private double pValue(Problem problem, int clazz) {
        logger.trace("Requiring LibLinear-lock");
        LibLinearLock.acquire();
        try {
        // The spare slot's label is saved here and restored before returning, so callers see it
        // unchanged.
        double originalClassForTestObject = problem.y[problem.l - 1];
        problem.y[problem.l - 1] = clazz;
        // Resetting LibLinear's random generator before each training makes repeated calls on the
        // same data give the same model.
        Linear.resetRandom();
        Model model = Linear.train(problem, parameters);
        List<Double> sameClassAlphas = new ArrayList<>();
        double[] alphas = new double[2];
        // Only training records, at indices 0 to l - 2, whose label equals clazz within 0.0001 are
        // scored, so the example is compared only with its own class.
        for (int i = 0; i < problem.l - 1; i++) {
            if (Math.abs(problem.y[i]
                    - problem.y[problem.l - 1]) < 0.0001) {
                Linear.predictValues(model, problem.x[i], alphas);
                // Only alphas[0] is read. Math.pow(-1, label) is 1 for label 0.0 and -1 for label
                // 1.0, so with labels {0, 1} the scores of class 0 keep their sign and the scores
                // of class 1 are negated; the example's score below gets the same factor.
                sameClassAlphas.add(alphas[0]
                        * Math.pow(-1, model.getLabels()[clazz]));
            }
        }
        Linear.predictValues(model, problem.x[problem.l - 1], alphas);
        double alpha = alphas[0]
                * Math.pow(-1, model.getLabels()[clazz]);
        // Sorted in ascending order before being passed, with the example's score, to
        // Statistics.computePValue.
        Collections.sort(sameClassAlphas);
        problem.y[problem.l - 1] = originalClassForTestObject;
        return Statistics.computePValue(sameClassAlphas, alpha);
        } finally {
        logger.trace("Releasing LibLinear-lock");
        LibLinearLock.release();
        }
    }


    @Override
    public GradientResult calculateGradient(List<SparseFeature> features) throws IllegalAccessException {
       return calculateGradient(features, this.stepsize);
    }


    /**
     * Computes a forward-difference gradient of the larger p-value. Each feature in turn is raised
     * by stepsize in the spare slot, pValue is recomputed, the difference is divided by stepsize,
     * and the value is then restored. For example, a p-value that rises from 0.40 to 0.45 with
     * stepsize 1.0 gives a gradient of 0.05. The lock is held across all retrains so that no other
     * call changes the spare slot in between.
     */
    @Override
    public GradientResult calculateGradient(List<SparseFeature> features, double stepsize) throws IllegalAccessException {
        logger.trace("Requiring LibLinear-lock");
        LibLinearLock.acquire();
        try {

        // Numerical differentiation
        // for each feature : f' = (f(x+stepsize) - f(x)) / stepsize
        List<SparseFeature> gradients = new ArrayList<>(features.size());
        // predict also places features into the spare slot, which the loop below then perturbs.
        double[] currentPValues = predict(features);

        // Set What label to predict pValues for
        int maxIndex;
        // A tie goes to class 0.
        if (currentPValues[1] > currentPValues[0]) {
            maxIndex = 1;
        } else {
            maxIndex = 0;
        }

        // The example is in the last slot; label it with the chosen class
        trainingProblem.y[trainingProblem.l - 1] = (double)maxIndex;

        for (int i = 0; i < features.size(); i++) {
            double xValue = features.get(i).getValue();
            // Position i in the spare slot matches position i in features because setExample keeps
            // the list order.
            trainingProblem.x[trainingProblem.l - 1][i].setValue(xValue + stepsize);
            double newPValue = pValue(trainingProblem, maxIndex);
            double gradient = (newPValue - currentPValues[maxIndex]) / stepsize;
            gradients
                    .add(new SparseFeatureImpl(features.get(i).getIndex(), gradient));
            trainingProblem.x[trainingProblem.l - 1][i].setValue(xValue);
        }
        return new GradientResult(gradients, currentPValues);
        } finally {
            logger.trace("Releasing LibLinear-lock");
            LibLinearLock.release();
        }
    }

    // Places the example in the last slot of the dataset
    private void setExample(List<SparseFeature> example) {
        Feature[] feature = new FeatureNode[example.size()];
        for (int i = 0; i < example.size(); i++) {
            feature[i] =
                    FeatureNodes.from(example.get(i)).toFeature();
            // Raising n keeps LibLinear's dimension at least as large as the example's highest
            // index, which may exceed the training attributes.
            if (feature[i].getIndex() > this.trainingProblem.n) {
                this.trainingProblem.n = feature[i].getIndex();
            }
        }
        trainingProblem.x[trainingProblem.l - 1] = feature;
        // The label is reset to 0 here; pValue sets its own class label on every call.
        trainingProblem.y[trainingProblem.l - 1] = 0.0;
    }

    // Moves the first record of class zero to the front of the list
    private static void moveClassZeroFirst(List<DataRecord> records) {
        if (records.get(0).getLabel() == 0) {
            return;
        } else {
            for (int i = 1; i < records.size(); i++) {
                if (records.get(i).getLabel() == 0) {
                    // Removing the record and inserting it at 0 shifts the records before i back
                    // by one place and otherwise keeps their order.
                    records.add(0, records.remove(i));
                    return;
                }
            }
            // Reached only when no record has label 0.
            throw new RuntimeException("No examples of class 0 in this dataset");
        }
    }

    /**
     * Cross validation is not supported by TCP.
     *
     * @param trainingProblem the problem to calculate the CV for
     * @param folds           the number of folds to use in the CV
     * @param cOrLambda       the value of the regularisation parameter C or lambda to use
     * @param change          the delta change in C or lambda to use for the error measurement.
     * @param repeats         the number of times to repeat a CV
     *
     * @return never returns
     * @throws UnsupportedOperationException always
     */
    @Override
    public final CVResult crossValidate(
            final com.rennevik.modeling.data.Problem trainingProblem, final int folds,
            final int repeats, double cOrLambda,
            final double change)
            throws IllegalAccessException, UnsupportedOperationException {
        throw new UnsupportedOperationException("TCP does not support " +
                "cross validation at this point");
    }


    @Override
    public boolean isTrained() {
        return this.trained;
    }


    /**
     * Always returns null, and setSeedGenerator ignores its argument; no seed generator is held.
     */
    @Override
    public final SeedGenerator getSeedGenerator() {
        return null;
    }


    @Override
    public void setSeedGenerator(SeedGenerator seedGenerator) {
    }


    /**
     * True for this class and for any subclass of it.
     */
    @Override
    public final boolean isCompatibleWith(Learner otherLearner) {
        if (otherLearner instanceof LibLinearTCPClassification) {
            return true;
        }
        return false;
    }


    /**
     * Takes numClasses, a copy of labels and a copy of the LibLinear parameters from the other
     * model wherever they are set, and marks this model untrained. The stored training problem is
     * kept, but predict refuses to run until train is called again. Throws
     * IllegalArgumentException for any other learner type.
     */
    @Override
    public final void mergeFrom(Learner otherLearner)
            throws IllegalArgumentException {
        if (otherLearner instanceof LibLinearTCPClassification) {
            LibLinearTCPClassification other =
                    (LibLinearTCPClassification) otherLearner;
            if (other == null) {
                logger.debug("Tried to merge in "
                        + "a null-reference in LibLinearTCPClassification");
                return;
            }
            logger.debug(
                    "Merging two LibLinearTCPClassification models");
            if (other.numClasses != null) {
                numClasses = other.numClasses;
            }
            if (other.labels != null && !other.labels.isEmpty()) {
                labels = new ArrayList<>(other.labels);
            }
            if (other.parameters != null) {
                setLibLinearParameters(LibLinearUtils.copyParameter(other.parameters));
            }
            this.trained = false;

        } else {
            logger.debug("Tried to merge a LibLinearTCPClassification model"
                    + " with a " + otherLearner.getClass() + " model.");
            throw new IllegalArgumentException(
                    "Cannot merge model of type: " + otherLearner.getClass());
        }
    }

    /**
     * copyModel, copy and clone all return an untrained duplicate.
     */
    @Override
    public TCPSVMModel copyModel() {
        return this.duplicate();
    }


    @Override
    public TCPModel copy() {
        return this.duplicate();
    }


    @Override
    public Object clone() throws CloneNotSupportedException{
        return this.duplicate();
    }

}

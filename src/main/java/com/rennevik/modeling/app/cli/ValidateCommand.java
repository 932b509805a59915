/*
 * Validates a trained conformal predictor against a file of molecules with known values and logs
 * statistics for each requested confidence level. run checks the arguments, obtains a predictor
 * according to cpType, builds one accumulator per confidence in the shared static map
 * resultsByConfidence, then predictFile streams the molecules and sends each to predictRegression
 * or predictClassification. Those methods feed the accumulators, with classification going through
 * recordPrediction for confidence and credibility. Once the file is done, run logs each
 * accumulator's toString in ascending confidence order. initResultsByConfidence must run before
 * predictFile, because the predict methods look up accumulators by confidence key.
 */
package com.rennevik.modeling.app.cli;

import com.rennevik.util.Statistics;
import com.rennevik.modeling.app.ExitCode;
import com.rennevik.modeling.app.output.ErrorReporter;
import com.rennevik.modeling.app.output.ResultsHandler;
import com.rennevik.modeling.cheminf.SignaturesCPClassification;
import com.rennevik.modeling.cheminf.SignaturesCPRegression;
import com.rennevik.modeling.cheminf.SignaturesPredictor;
import com.rennevik.modeling.commons.FileUtils2;
import com.rennevik.modeling.commons.MoleculePreparer;
import com.rennevik.modeling.io.chemreader.ChemFileParserUtils;
import com.rennevik.modeling.io.chemreader.MolReaderFactory;
import com.rennevik.modeling.ml.cp.CPRegressionResult;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.javatuples.Pair;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidateCommand extends CliSettings {
    public ValidateCommand() {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(ValidateCommand.class);
    /**
     * Keyed by each requested confidence value, filled by initResultsByConfidence and read by the
     * predict methods and the final report. Lookups use the Double value, so a confidence returned
     * by the regression predictor must equal a requested one to find its accumulator.
     */
    private static Map<Double, ValidateCommand.ValidationResult> resultsByConfidence;

    /**
     * Argument checks come first, and each failure goes through ErrorReporter.exitWithError. The
     * two timed phases are obtaining the predictor and predicting the whole file.
     */
    protected static void run() throws Exception {
        if (!license.isValid()) {
            ErrorReporter.exitWithError("License not valid", ExitCode.MISSING_PERMISSIONS);
        }

        if (predictUri == null) {
            ErrorReporter.exitWithError("Missing parameter -p [--predictfile]", ExitCode.FAULTY_ARGS);
        }

        if (confidences == null) {
            ErrorReporter.exitWithError("Missing parameter -co [--confidences]", ExitCode.FAULTY_ARGS);
        }

        // Every confidence must lie in [0,1] inclusive; for example 0.8 and 1.0 pass, while 1.2 or
        // -0.1 ends the run with FAULTY_ARGS and the full list in the message.
        if (confidences != null && !confidences.isEmpty()) {
            Iterator confidenceIterator = confidences.iterator();

            while(confidenceIterator.hasNext()) {
                Double value = (Double)confidenceIterator.next();
                if (value < 0.0D || value > 1.0D) {
                    ErrorReporter.exitWithError("Parameter -co [--confidences] must be in the range [0,1] for all values, got confidences: " + confidences, ExitCode.FAULTY_ARGS);
                }
            }
        }

        SignaturesPredictor predictor = null;
        startTimer();
        // cpType chooses how the predictor is obtained: 5 builds it with createTcpPredictor, 2 and
        // 4 call loadPredictor(false), 1 and 3 call loadPredictor(true), and any other value is
        // rejected.
        if (cpType == 5) {
            predictor = createTcpPredictor();
        } else if (cpType == 2 || cpType == 4) {
            predictor = loadPredictor(false);
        } else if (cpType != 1 && cpType != 3) {
            ErrorReporter.exitWithError("Parameter -c [--cptype] not valid: " + cpType, ExitCode.FAULTY_ARGS);
        } else {
            predictor = loadPredictor(true);
        }

        stopTimer();
        // The accumulators must exist before predictFile, since every scored molecule is recorded
        // into them.
        initResultsByConfidence();
        // The outputter is opened only when predictions are printed, and closed once predictFile
        // has returned.
        if (printPredictions) {
            initOutputter();
        }

        startTimer();
        predictFile((SignaturesPredictor)predictor);
        stopTimer();
        if (printPredictions) {
            resultsOutputter.close();
        }

        LOGGER.debug("about to print validation statistics");
        LOGGER.info("\n" + separatorLine('=', 100) + "\n");
        // Sorting the confidence list in place makes the report list levels in ascending order;
        // the map is unaffected because it is keyed by value.
        Collections.sort(confidences);
        Iterator sortedIterator = confidences.iterator();

        while(sortedIterator.hasNext()) {
            Double value = (Double)sortedIterator.next();
            LOGGER.info(((ValidateCommand.ValidationResult)resultsByConfidence.get(value)).toString());
            LOGGER.info("\n");
        }

        LOGGER.info("");
    }

    /**
     * Creates one accumulator per confidence: cpType 1, 3 and 5 get ClassificationValidation and
     * every other value gets RegressionValidation. A confidence repeated in the list maps to a
     * single accumulator, since the later put replaces the earlier one.
     */
    private static void initResultsByConfidence() {
        resultsByConfidence = new HashMap();
        if (cpType != 3 && cpType != 1 && cpType != 5) {
            Iterator confidenceIterator = confidences.iterator();

            while(confidenceIterator.hasNext()) {
                Double value = (Double)confidenceIterator.next();
                resultsByConfidence.put(value, new ValidateCommand.RegressionValidation(value));
            }
        } else {
            Iterator confidenceIterator = confidences.iterator();

            while(confidenceIterator.hasNext()) {
                Double value = (Double)confidenceIterator.next();
                resultsByConfidence.put(value, new ValidateCommand.ClassificationValidation(value));
            }
        }

    }

    /**
     * Scores one classification prediction at one confidence level. It counts as correct when the
     * true label is in the predicted label set, so an empty set is always incorrect and a set
     * holding every label is always correct. Confidence and credibility are added once per call,
     * that is once per molecule for each confidence level.
     */
    private static void recordPrediction(Map<String, Double> pvalues, double confidence, String trueClass) {
        ValidateCommand.ValidationResult currentConfidenceResults = (ValidateCommand.ValidationResult)resultsByConfidence.get(confidence);
        List<String> predictedLabels = Statistics.getPredictedLabels(pvalues, confidence);
        // Only sets of exactly one label are counted here; empty and multi-label sets add nothing.
        if (predictedLabels.size() == 1) {
            currentConfidenceResults.recordSingleLabel();
        }

        if (predictedLabels.contains(trueClass)) {
            currentConfidenceResults.recordCorrect();
        } else {
            currentConfidenceResults.recordIncorrect();
        }

        // Confidence is one minus the second largest p-value
        double second;
        // With two labels the second largest p-value is the minimum; for example {A:0.7, B:0.2}
        // gives second=0.2 and a confidence of 0.8.
        if (pvalues.size() == 2) {
            second = (Double)Collections.min(pvalues.values());
        } else {
            // For more labels a single pass tracks the two largest values, both starting at -1 so
            // the first p-value replaces them. For example 0.3, 0.6, 0.1 ends with first=0.6 and
            // second=0.3; equal values 0.5 and 0.5 set second to 0.5 through the else branch.
            double first = -1.0D;
            second = -1.0D;

            for (String label : pvalues.keySet()) {
                if ((Double)pvalues.get(label) > first) {
                    second = first;
                    first = (Double)pvalues.get(label);
                } else if ((Double)pvalues.get(label) > second) {
                    second = (Double)pvalues.get(label);
                }
            }
        }

        currentConfidenceResults.addConfidence(1.0D - second);

        // Credibility is the largest p-value
        double highest = -1.0D;
        // The same p-values give the credibility; for example {A:0.7, B:0.2} adds 0.7.
        for (Map.Entry<String, Double> entry : pvalues.entrySet()) {
            if ((Double)entry.getValue() > highest) {
                highest = (Double)entry.getValue();
            }
        }

        currentConfidenceResults.addCredibility(highest);
    }

    /**
     * Predicts intervals for all requested confidences in one call and scores each against the
     * known value. An interval counts as correct when the true value lies inside it, both ends
     * included. A CDKException is logged and the molecule skipped, while an IllegalAccessException
     * ends the program with PROGRAM_ERROR.
     */
    private static void predictRegression(SignaturesCPRegression inferredPredictor, IAtomContainer mol, double trueValue) throws CDKException, IllegalAccessException, IOException {
        try {
            List predictions = inferredPredictor.predict(mol, confidences);
            ResultsHandler results = new ResultsHandler();
            results.addRegressionResultConfBased(predictions);

            Iterator resultIterator = predictions.iterator();
            while(resultIterator.hasNext()) {
                CPRegressionResult result = (CPRegressionResult)resultIterator.next();
                Pair cappedInterval = result.getCappedInterval();
                // The capped bounds are rounded before the containment test and the width, so both
                // use the rounded bounds; for example [1.2, 3.4] with true value 3.4 is correct
                // and adds a width of 2.2.
                Pair<Double, Double> interval = new Pair<>(Statistics.round((Double)cappedInterval.getValue0()), Statistics.round((Double)cappedInterval.getValue1()));
                double prediction = result.getY_hat();
                double confidence = result.getConfidence();
                ValidateCommand.ValidationResult currentConfidenceResults = (ValidateCommand.ValidationResult)resultsByConfidence.get(confidence);
                if (trueValue >= (Double)interval.getValue0() && trueValue <= (Double)interval.getValue1()) {
                    currentConfidenceResults.recordCorrect();
                } else {
                    currentConfidenceResults.recordIncorrect();
                }

                // The squared error uses the point prediction y_hat whatever the interval; for
                // example y_hat 2.0 against a true value of 2.5 adds 0.25.
                currentConfidenceResults.addSquaredError((prediction - trueValue) * (prediction - trueValue));
                currentConfidenceResults.addIntervalWidth((Double)interval.getValue1() - (Double)interval.getValue0());
                // The true value is stored per confidence so that R^2 is computed over the same
                // molecules as the squared error sum.
                currentConfidenceResults.addActual(trueValue);
            }

            if (printPredictions) {
                // Written once per molecule, after every confidence has been scored.
                resultsOutputter.writeMol(mol, results);
            }

        } catch (CDKException e) {
            LOGGER.debug("Exception running predictMondrian", e);
            LOGGER.error("Problem handling a molecule when predicting p-values, skipping it");
        } catch (IllegalAccessException e) {
            LOGGER.debug("Exception running predictMondrian", e);
            ErrorReporter.exitWithError("Could not predict molecule due to: " + e.getMessage(), ExitCode.PROGRAM_ERROR);
        }
    }

    /**
     * Reads the prediction file twice: once to count the molecules for progress messages, then as
     * an iterator of molecule and value pairs. Each molecule is prepared and sent to the method
     * matching the predictor's class. If no molecule gets through, the program exits with
     * FAULTY_ARGS.
     */
    private static void predictFile(SignaturesPredictor predictor) throws IllegalAccessException, FileNotFoundException, IOException {
        int numProcessedTotal = 0;
        int total = 0;

        try {
            // The counting stream is closed in the finally block whether or not counting throws; a
            // close failure after a counting error is added as suppressed, so the counting error
            // is the one that propagates.
            BufferedInputStream predictFileInputStream = new BufferedInputStream(FileUtils2.getInputStream(predictUri));
            Throwable primaryException = null;

            try {
                total = ChemFileParserUtils.countNumMolecules(predictFileInputStream);
            } catch (Throwable e) {
                primaryException = e;
                throw e;
            } finally {
                if (primaryException != null) {
                    try {
                        predictFileInputStream.close();
                    } catch (Throwable closeException) {
                        primaryException.addSuppressed(closeException);
                    }
                } else {
                    predictFileInputStream.close();
                }

            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from opening or counting the file is reported as an
            // unreadable prediction file.
            LOGGER.debug("Could not parse the predictFile", e);
            ErrorReporter.exitWithError("Could not read from -p [--predictfile]", ExitCode.FAULTY_ARGS);
        }

        // Progress is logged more sparsely for larger files
        int stepSize = 100;
        // For example 5,000 molecules log progress every 100, 50,000 every 1000 and 200,000 every
        // 10000.
        if (total > 10000) {
            stepSize = 1000;
        }

        if (total > 100000) {
            stepSize = 10000;
        }

        // Each entry pairs a molecule with its value for aggregateOutputName;
        // predictClassification uses that value as an index into labels.
        Iterator iterator = MolReaderFactory.getIteratorWithActivity(predictUri, aggregateOutputName, labels);
        LOGGER.info("\nStarting doing predictions");

        boolean processedAtLeastOne = false;
        while(iterator.hasNext()) {
            Pair entry = (Pair)iterator.next();
            IAtomContainer mol = (IAtomContainer)entry.getValue0();
            double trueValue = (Double)entry.getValue1();
            if (mol.getProperty("cdk:Remark") == null) {
                mol.removeProperty("cdk:Remark");
            }

            try {
                // Preparation happens before dispatch, and a CDKException thrown here is caught
                // below, so the molecule is skipped and not counted.
                MoleculePreparer.prepare(mol);
                if (predictor instanceof SignaturesCPRegression) {
                    predictRegression((SignaturesCPRegression)predictor, mol, trueValue);
                } else if (predictor instanceof SignaturesCPClassification) {
                    predictClassification((SignaturesCPClassification)predictor, mol, trueValue);
                } else {
                    LOGGER.debug("SignaturesPredictor of a non-supported class: " + predictor.getClass());
                    ErrorReporter.exitWithError("Internal problem predicting molecules, please contact Northwind Labs and kindly send us the cpsign log", ExitCode.PROGRAM_ERROR);
                }

                if (printPredictions) {
                    resultsOutputter.flush();
                }

                // Molecules skipped inside predictRegression or predictClassification still reach
                // this point and are counted, because those methods catch CDKException themselves.
                processedAtLeastOne = true;
                ++numProcessedTotal;
                // Progress is logged only when output is not going to standard output, so log
                // lines do not mix with printed predictions.
                if ((resultsOutputter == null || !resultsOutputter.isPrintingToSysOut()) && numProcessedTotal % stepSize == 0) {
                    LOGGER.info(" - Predicted " + numProcessedTotal + "/" + total + " molecules");
                }
            } catch (CDKException e) {
                LOGGER.debug("CDKException: ", e);
                LOGGER.error("Error predicting molecule: " + e.getMessage());
            }
        }

        if (!processedAtLeastOne) {
            ErrorReporter.exitWithError("No valid molecules could be detected in -p [--predictfile] " + predictUri, ExitCode.FAULTY_ARGS);
        }

        LOGGER.info("Successfully predicted " + numProcessedTotal + " molecules");
    }

    /**
     * Gets one p-value per label, rounds them in place, then for each requested confidence stores
     * the predicted label set in the results and scores it through recordPrediction. Label sets,
     * confidence and credibility are therefore all computed from the rounded p-values.
     */
    private static void predictClassification(SignaturesCPClassification inferredPredictor, IAtomContainer mol, double trueClassIndex) throws CDKException, IllegalAccessException, IOException {
        try {
            Map pvalues = inferredPredictor.predictMondrian(mol);
            ResultsHandler results = new ResultsHandler();
            Iterator labelIterator = pvalues.keySet().iterator();

            while(labelIterator.hasNext()) {
                String label = (String)labelIterator.next();
                pvalues.put(label, Statistics.round((Double)pvalues.get(label)));
            }

            LOGGER.debug("Pvalues from predictMondrianTwoClasses=" + pvalues);
            results.setPvalues(pvalues);
            Iterator confidenceIterator = confidences.iterator();

            while(confidenceIterator.hasNext()) {
                double confidence = (Double)confidenceIterator.next();
                List<String> sc = Statistics.getPredictedLabels(pvalues, confidence);
                results.addPredictedLabels(confidence, sc);
                // The true label comes from casting the value to an int index; for example 1.0
                // selects labels.get(1).
                String trueLabel = (String)labels.get((int)trueClassIndex);
                recordPrediction((Map)pvalues, confidence, trueLabel);
            }

            if (printPredictions) {
                resultsOutputter.writeMol(mol, results);
            }

        } catch (CDKException e) {
            LOGGER.debug("Exception running predictMondrian", e);
            LOGGER.error("Problem handling a molecule when predicting p-values, skipping it");
        } catch (IllegalAccessException e) {
            LOGGER.debug("Exception running predictMondrian", e);
            ErrorReporter.exitWithError("Could not predict p-values for molecule due to: " + e.getMessage(), ExitCode.PROGRAM_ERROR);
        }
    }

    /**
     * Common accumulator for both kinds of predictor, so the shared map and the report loop work
     * without knowing which kind they hold. Each implementation throws RuntimeException from the
     * methods that belong only to the other kind.
     */
    interface ValidationResult {
        String toString();

        void recordCorrect();

        void recordIncorrect();

        void addSquaredError(double squaredError);

        void addIntervalWidth(double width);

        void addActual(double value);

        void addConfidence(double confidence);

        void addCredibility(double credibility);

        void recordSingleLabel();
    }

    /**
     * Keeps hit counts, the summed squared error and the lists of interval widths and actual
     * values for one confidence level; every summary figure is computed in toString.
     */
    static final class RegressionValidation implements ValidateCommand.ValidationResult {
        private int correctCount;
        private int incorrectCount;
        private double confidenceLevel;
        private double squaredErrorSum;
        private List<Double> intervalWidths = new ArrayList();
        private List<Double> actuals = new ArrayList();

        public RegressionValidation(double confidenceLevel) {
            this.confidenceLevel = confidenceLevel;
        }

        @Override
        public final void recordCorrect() {
            ++this.correctCount;
        }

        @Override
        public final void recordIncorrect() {
            ++this.incorrectCount;
        }

        @Override
        public final void addSquaredError(double sqrd) {
            this.squaredErrorSum += sqrd;
        }

        @Override
        public final void addActual(double value) {
            this.actuals.add(value);
        }

        /**
         * R^2 is one minus the squared error sum over the total sum of squares around the mean of
         * the actuals; for example actuals 1 and 3 give mean 2 and SST 2, so an error sum of 0.5
         * yields 0.75.
         */
        private double computeRSquared() {
            double averageOfActuals = Statistics.mean(this.actuals);
            double SST = 0.0D;

            double actual;
            // The update clause adds each squared deviation after the body has read the next
            // actual.
            for(Iterator actualIterator = this.actuals.iterator(); actualIterator.hasNext(); SST += (actual - averageOfActuals) * (actual - averageOfActuals)) {
                actual = (Double)actualIterator.next();
            }

            return 1.0D - this.squaredErrorSum / SST;
        }

        @Override
        public final String toString() {
            // Counts are widened to long before adding, so the sum cannot overflow int; the
            // divisor is the number of molecules scored at this confidence, for example 45 correct
            // out of 50 gives 0.9.
            double accuracy = (double)this.correctCount / (double)((long)this.incorrectCount + (long)this.correctCount);
            // RMSE divides the squared error sum by the same count; for example 12.5 over 50
            // molecules gives sqrt(0.25) = 0.5.
            double RMSE = Math.sqrt(this.squaredErrorSum / (double)((long)this.incorrectCount + (long)this.correctCount));
            double RSquared = this.computeRSquared();
            double medianIntervalWidth = Statistics.median(this.intervalWidths);
            double averageIntervalWidth = Statistics.mean(this.intervalWidths);
            String out = "Validation result for confidence level set to " + this.confidenceLevel + ":\n - Accuracy: " + Statistics.round(accuracy) + "\n - RMSE: " + Statistics.round(RMSE) + "\n - R^2: " + Statistics.round(RSquared) + "\n - Median Prediction Interval Width: " + Statistics.round(medianIntervalWidth) + "\n - Mean Prediction Interval Width: " + Statistics.round(averageIntervalWidth);
            return out;
        }

        @Override
        public final void addConfidence(double conf) {
            throw new RuntimeException();
        }

        @Override
        public final void addCredibility(double cred) {
            throw new RuntimeException();
        }

        @Override
        public final void recordSingleLabel() {
            throw new RuntimeException();
        }

        @Override
        public final void addIntervalWidth(double width) {
            this.intervalWidths.add(width);
        }
    }

    /**
     * Keeps counts and the sums of confidence and credibility for one confidence level; toString
     * divides each by correct plus incorrect, which is the number of recorded predictions.
     */
    static final class ClassificationValidation implements ValidateCommand.ValidationResult {
        private int correctCount;
        private int singleLabelCount;
        private int incorrectCount;
        private double confidenceLevel;
        private double confidenceSum;
        private double credibilitySum;

        public ClassificationValidation(double confidenceLevel) {
            this.confidenceLevel = confidenceLevel;
        }

        @Override
        public final void recordCorrect() {
            ++this.correctCount;
        }

        @Override
        public final void recordIncorrect() {
            ++this.incorrectCount;
        }

        @Override
        public final void addSquaredError(double sqrd) {
            throw new RuntimeException();
        }

        @Override
        public final void addIntervalWidth(double width) {
            throw new RuntimeException();
        }

        @Override
        public final void addActual(double value) {
            throw new RuntimeException();
        }

        @Override
        public final void addConfidence(double conf) {
            this.confidenceSum += conf;
        }

        @Override
        public final void addCredibility(double cred) {
            this.credibilitySum += cred;
        }

        @Override
        public final void recordSingleLabel() {
            ++this.singleLabelCount;
        }

        @Override
        public final String toString() {
            double accuracy = (double)this.correctCount / (double)((long)this.incorrectCount + (long)this.correctCount);
            // Reported as a fraction, not multiplied by 100; for example 30 single-label sets out
            // of 40 predictions gives 0.75.
            double singleLabelPercent = (double)this.singleLabelCount / (double)((long)this.incorrectCount + (long)this.correctCount);
            double avgConf = this.confidenceSum / (double)((long)this.incorrectCount + (long)this.correctCount);
            double avgCred = this.credibilitySum / (double)((long)this.incorrectCount + (long)this.correctCount);
            String out = "Validation result for confidence level set to " + this.confidenceLevel + ":\n - Accuracy: " + Statistics.round(accuracy) + "\n - Single Label Predictions: " + Statistics.round(singleLabelPercent) + "\n - Mean Classification confidence: " + Statistics.round(avgConf) + "\n - Mean Classification credibility: " + Statistics.round(avgCred);
            return out;
        }
    }
}

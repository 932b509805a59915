/*
 * Merges several saved model files given on the command line into one aggregated model bundle, in
 * one of four modes chosen by aggregateModelType: 1 for labelled precomputed data, 2 for
 * unlabelled precomputed regression data, 3 for trained ACP classification models and 4 for
 * trained ACP regression models. run() resets the shared static state, then either handles
 * precomputed data itself or delegates to aggregateClassification or aggregateRegression. Each
 * mode follows the same path: turn each path into a URI, load it with BNDLoader, check its type
 * (and labels where relevant), join it into an accumulating result, and finally write a bundle to
 * modelFileOut. Skipped files go through reportFailure or toUri, which share failedCount and the
 * failFastAggregate option.
 */
package com.rennevik.modeling.app.cli;

import com.rennevik.modeling.OSGiSaveableModel;
import com.rennevik.modeling.app.ExitCode;
import com.rennevik.modeling.app.output.ErrorReporter;
import com.rennevik.modeling.cheminf.SignaturesCPClassification;
import com.rennevik.modeling.cheminf.SignaturesCPRegression;
import com.rennevik.modeling.cheminf.SignaturesProblem;
import com.rennevik.modeling.commons.FileUtils2;
import com.rennevik.modeling.encryption.EncryptionSpecification;
import com.rennevik.modeling.io.bndTools.BNDLoader;
import com.rennevik.modeling.io.bndTools.BundleWriter;
import com.rennevik.modeling.io.bndTools.LabeledPrecomputedModel;
import com.rennevik.modeling.io.bndTools.PrecomputedRegressionModel;
import com.rennevik.modeling.ml.cp.acp.ACPClassification;
import com.rennevik.modeling.ml.cp.acp.ACPRegression;
import com.rennevik.modeling.ml.cp.tcp.TCPModel;
import com.rennevik.modeling.sparsepredictor.SparseModelPredictor;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains static methods for performing aggregation of models
 */
public class AggregateCommand extends CliSettings {
    private static final Logger logger = LoggerFactory.getLogger(AggregateCommand.class);

    /**
     * Label list that every classification model must match, taken from the first model that
     * passes the label checks; reset to null by run() so a previous run cannot leak into this one.
     */
    private static List<String> labels2 = null;
    /**
     * Counters shared by run, the two aggregate helpers, reportFailure and toUri; they are only
     * reset in run(), so the helpers must be reached through it.
     */
    private static int aggregatedCount = 0, failedCount = 0;

    // Code for AGGREGATE
    /**
     * Runs the aggregation of the given models
     * 
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     */
    protected static void run() throws IllegalArgumentException, IllegalAccessException, IOException {
        logger.debug("Starting to run AGGREGATE");
        // The reset must come before any loading, because the helpers only increment these
        // counters and compare labels against labels2.
        labels2 = null;
        aggregatedCount = 0;
        failedCount = 0;

        // An empty list is rejected here; a list of a single model passes this check but is later
        // stopped by the aggregatedCount == 1 check.
        if (modelsToAggregate == null || modelsToAggregate.isEmpty())
            ErrorReporter.exitWithError("Parameter -m [--modelfiles] must be given", ExitCode.FAULTY_ARGS);

        // Set up & check modelFileOut
        setupOutputModel();
        
        // Modes 1 and 2 share one loop and differ only in which loaded types are accepted and
        // which bundle class is built at the end.
        if (aggregateModelType == 1 || aggregateModelType == 2) {
            logger.debug("Aggregating in precomputed mode");
            // Empty problem that each accepted model's problem is shallow-joined into, one file at
            // a time.
            SignaturesProblem problem = new SignaturesProblem();

            // Stays null when the license has no encryption support; the same value is passed to
            // both the loader and the bundle writer.
            EncryptionSpecification encryptionSpec = null;
            if (license.supportsEncryption())
                encryptionSpec = license.getEncryptionSpec();

            int counter = 0, modelCount = modelsToAggregate.size();
            logger.info("\nAggregating precomputed models..");
            for (String f: modelsToAggregate) {
                logger.debug("Trying to aggregate model: "+ f);
                startTimer();
                // counter is increased before any check, so the "k/n" progress message gives the
                // file's position in the list, including files that were skipped.
                counter++;

                // Make URI out of path, continue if fail
                URI modelFileIn = toUri(f);
                // toUri has already counted and logged the failure, so the loop only skips the
                // file.
                if (modelFileIn == null)
                    continue;

                // Load Model from file
                OSGiSaveableModel m = null;
                try {
                    m = BNDLoader.loadModel(modelFileIn, encryptionSpec);
                } catch (Exception e) {
                    logger.debug("Failed loading model", e);
                    reportFailure(e.getMessage());
                    continue;
                }

                // Want to extract the SignaturesProblem from model
                PrecomputedRegressionModel cpModel = null;
                // Mode 1 accepts only LabeledPrecomputedModel, and its labels must be non-null,
                // contain at least two entries and match labels2.
                if (aggregateModelType == 1) {
                    if (!(m instanceof LabeledPrecomputedModel)) {
                        reportUnrecognizedModel(m, f);
                        continue;
                    } else {
                        // Try to extract labels and confirm that they match previous labels
                        List<String> currentLabels = ((LabeledPrecomputedModel)m).getLabels();
                        if (currentLabels == null) {
                            reportFailure("Loaded model without any labels set: "+ f);
                            continue;
                        } else if (currentLabels.size() < 2) {
                            reportFailure("Loaded model with less than 2 labels: "+ f);
                            continue;
                        } else {
                            if (labels2 == null)
                                labels2 = currentLabels;
                            // List.equals compares order as well as content, so [A, B] followed by
                            // [B, A] is rejected. labels2 is set before the join below runs, so
                            // the first model that passes these checks fixes the labels even if
                            // its join then fails.
                            if (!currentLabels.equals(labels2)) {
                                reportFailure("Loaded model with labels: "+ currentLabels +", previous found labels: "+ labels2 +" (model: "+ f +")");
                                continue;
                            }
                        }
                        // LabeledPrecomputedModel is a subtype of PrecomputedRegressionModel, as
                        // the assignment at the end of run shows, so this cast holds.
                        cpModel = (PrecomputedRegressionModel) m;
                    }
                } else {
                    // The labelled check must come before the PrecomputedRegressionModel check.
                    // Because LabeledPrecomputedModel is a subtype, swapping the two checks would
                    // let labelled data into mode 2.
                    if (m instanceof LabeledPrecomputedModel) {
                        reportUnrecognizedModel(m, f);
                        continue;
                    } else if (m instanceof PrecomputedRegressionModel) {
                        cpModel = (PrecomputedRegressionModel) m;
                    } else {
                        reportUnrecognizedModel(m, f);
                        continue;
                    }
                }

                // Try to join the models problems
                try {
                    // An IllegalArgumentException from the join is reported with its message only.
                    // Any other exception is also logged at debug level with its stack trace
                    // before being reported.
                    problem.joinShallow(cpModel.getProblem());
                } catch (IllegalArgumentException ex) {
                    reportFailure("Failed aggregating model: "+ f +", Reason: "+ ex.getMessage());
                    continue;
                } catch (Exception ex) {
                    logger.debug("Encountered Exception trying to join SignaturesProblems", ex);
                    reportFailure("Failed aggregating model: "+ f +", Reason: "+ ex.getMessage());
                    continue;
                }

                logger.info(" - Aggreageted model "+ counter +"/"+ modelCount);
                // stopTimer is only reached for models that were aggregated; skipped files leave
                // their timer started.
                stopTimer();
                aggregatedCount++;
            }

            // At least two models must be aggregated before anything is written. For example, with
            // 3 files of which 1 fails, aggregatedCount is 2 and failedCount is 1, so writing goes
            // ahead.
            if (aggregatedCount == 0)
                ErrorReporter.exitWithError("No models could successfully be loaded and aggregated!", ExitCode.FAULTY_ARGS);
            if (aggregatedCount == 1)
                ErrorReporter.exitWithError("Only one model could be loaded, no aggregated model will be written", ExitCode.FAULTY_ARGS);

            if (failedCount > 0)
                logger.info("\nSuccessfully aggregated "+ aggregatedCount +" precomputed models, failed to load "+ failedCount +" models");
            else
                logger.info("\nSuccessfully aggregated "+ aggregatedCount +" precomputed models");

            startTimer();
            PrecomputedRegressionModel model;
            // The concrete class decides the bundle contents: mode 1 also carries labels2, which
            // by now is non-null because at least one labelled model was accepted.
            if (aggregateModelType == 1)
                model = new LabeledPrecomputedModel(problem, modelName, modelVersion, modelCategory, labels2);
            else
                model = new PrecomputedRegressionModel(problem, modelName, modelVersion, modelCategory);

            try {
                logger.info("\nSaving aggregated model to file..");
                // Precomputed data is written with writeProblemBundle, which takes the compress
                // flag as well. The trained modes use writePredictorBundle without it.
                BundleWriter.createTemporary().writeProblemBundle(
                        model, modelFileOut, compress, encrypt, encryptionSpec);
            } catch (Exception e) {
                logger.debug("Failed creating aggregated model-bundle", e);
                ErrorReporter.exitWithError("Failed creating aggregated model-bundle, Reason: "+ e.getMessage(),
                    ExitCode.FAULTY_ARGS);
            }
            stopTimer();

        } else if (aggregateModelType == 3) {
            logger.debug("Aggregating in trained classification mode");
            aggregateClassification();

        } else if (aggregateModelType == 4) {
            logger.debug("Aggregating in trained regression mode");
            aggregateRegression();

        } else {
            // Any aggregateModelType outside 1 to 4 ends up here.
            ErrorReporter.exitWithError("Parameter -mt [--model-type] must be 1-4", ExitCode.FAULTY_ARGS);
        }

        logger.info("");
    }
    
    /**
     * Private method to create java bundle of SignaturesCPClassification
     * 
     * @throws IOException
     * @throws IllegalAccessException
     */
    private static void aggregateClassification() throws IllegalAccessException, IOException {
        // Empty classification predictor that each accepted model is joined into, so it
        // accumulates the ICPs of all input models.
        SignaturesCPClassification finalModel = new SignaturesCPClassification(null);

        EncryptionSpecification encryptionSpec = null;
        if (license.supportsEncryption())
            encryptionSpec = license.getEncryptionSpec();

        int counter = 0, modelCount = modelsToAggregate.size();
        logger.info("\nAggregating classification models..");
        for (String f: modelsToAggregate) {
            startTimer();
            logger.debug("Trying to aggregate model: "+ f);
            counter++;

            // Make URI out of path, continue if fail
            URI modelFileIn = toUri(f);
            if (modelFileIn == null)
                continue;

            // Load Model from file
            OSGiSaveableModel m = null;
            try {
                m = BNDLoader.loadModel(modelFileIn, encryptionSpec);
            } catch (Exception e) {
                logger.debug("Failed loading model", e);
                reportFailure(e.getMessage());
                continue;
            }

            // Only SignaturesCPClassification wrapping an ACPClassification is accepted; for
            // instance a TCP-based classifier falls through to reportUnrecognizedModel.
            if (m instanceof SignaturesCPClassification &&
                    ((SignaturesCPClassification)m).getPredictionModel() instanceof ACPClassification) {
                SignaturesCPClassification cpModel = (SignaturesCPClassification) m;
                // The label checks follow the same rules as precomputed mode 1 and share labels2,
                // which run() has reset.
                List<String> currentLabels = cpModel.getLabels();
                if (currentLabels == null) {
                    reportFailure("Loaded model without any labels set: "+ f);
                    continue;
                } else if (currentLabels.size() < 2) {
                    reportFailure("Loaded model with less than 2 labels: "+ f);
                    continue;
                } else {
                    if (labels2 == null)
                        labels2 = currentLabels;
                    if (!currentLabels.equals(labels2)) {
                        reportFailure("Loaded model with labels: "+ currentLabels +", previous found labels: "+ labels2 +" (model: "+ f +")");
                        continue;
                    }
                }

                try {
                    // join throws IllegalArgumentException for models it refuses; that case and
                    // any other exception both go through reportFailure, so the failFastAggregate
                    // setting decides whether the run stops.
                    finalModel.join(cpModel);
                } catch (IllegalArgumentException ex) {
                    logger.debug("Could not join in model: "+ f, ex);
                    reportFailure("Could not aggreagate model: "+ f + ", Reason: "+ ex.getMessage());
                    continue;
                } catch (Exception ex) {
                    logger.debug("Encountered Exception trying to join SignaturesProblems", ex);
                    reportFailure("Failed aggregating model: "+ f +", Reason: "+ ex.getMessage());
                    continue;
                }
            } else {
                reportUnrecognizedModel(m, f);
                continue;
            }

            logger.info(" - Aggreageted model "+ counter +"/"+ modelCount);
            aggregatedCount++;
            stopTimer();
        }

        if (aggregatedCount == 0)
            ErrorReporter.exitWithError("No models could successfully be loaded and aggregated!", ExitCode.FAULTY_ARGS);
        if (aggregatedCount == 1)
            ErrorReporter.exitWithError("Only one model could be loaded, no aggregated model will be written", ExitCode.FAULTY_ARGS);

        // Number of ICPs in the joined ACP, read by casting getModelImpl to ACPClassification. It
        // can be larger than aggregatedCount when input models each hold several ICPs.
        int nCALs = ((ACPClassification) finalModel.getModelImpl()).getModels().size();
        if (failedCount > 0)
            logger.info("\nSuccessfully aggregated "+ aggregatedCount +" trained classification models" +
                    " (in total "+ nCALs +" ICPs), failed to load "+ failedCount +" model(s)");
        else
            logger.info("\nSuccessfully aggregated "+ aggregatedCount +" trained classification models" +
                    " (in total "+ nCALs +" ICPs)");

        startTimer();
        try {
            logger.info("\nSaving aggregated model to file..");
            // Trained models are written as a predictor bundle; encrypt and encryptionSpec are
            // passed on as given.
            BundleWriter.createTemporary().writePredictorBundle(finalModel, modelFileOut, 
                    encrypt, encryptionSpec);
        } catch (Exception e) {
            logger.debug("Failed creating aggregated model-bundle", e);
            ErrorReporter.exitWithError("Failed creating aggregated model-bundle, Reason: "+ e.getMessage(),
                ExitCode.FAULTY_ARGS);
        }
        stopTimer();
    }

    /**
     * Private method to create java bundle of SignaturesCPRegression
     *
     * @throws IllegalAccessException
     */
    private static void aggregateRegression() throws IllegalAccessException {
        // Regression counterpart of aggregateClassification. Regression models have no labels, so
        // labels2 is never consulted in this path.
        SignaturesCPRegression finalModel = new SignaturesCPRegression(null);

        EncryptionSpecification encryptionSpec = null;
        if (license.supportsEncryption())
            encryptionSpec = license.getEncryptionSpec();

        int counter = 0, modelCount = modelsToAggregate.size();
        logger.info("\nAggregating regression models..");
        for (String f: modelsToAggregate) {
            startTimer();
            logger.debug("Trying to aggregate model: "+ f);
            counter++;

            // Make URI out of path, continue if fail
            URI modelFileIn = toUri(f);
            if (modelFileIn == null)
                continue;

            // Load Model from file
            OSGiSaveableModel m = null;
            try {
                m = BNDLoader.loadModel(modelFileIn, encryptionSpec);
            } catch (Exception e) {
                logger.debug("Failed loading model", e);
                reportFailure(e.getMessage());
                continue;
            }

            // Accepts only SignaturesCPRegression wrapping an ACPRegression; anything else is
            // reported as unrecognized.
            if (m instanceof SignaturesCPRegression &&
                    ((SignaturesCPRegression)m).getPredictionModel() instanceof ACPRegression) {
                SignaturesCPRegression cpModel = (SignaturesCPRegression) m;

                try {
                    finalModel.join(cpModel);
                } catch (IllegalArgumentException ex) {
                    logger.debug("Could not join in model: "+ f, ex);
                    reportFailure("Could not aggreagate model: "+ f + ", Reason: "+ ex.getMessage());
                    continue;
                } catch (Exception ex) {
                    logger.debug("Encountered Exception trying to join SignaturesProblems", ex);
                    reportFailure("Failed aggregating model: "+ f +", Reason: "+ ex.getMessage());
                    continue;
                }
            } else {
                reportUnrecognizedModel(m, f);
                continue;
            }

            logger.info(" - Aggreageted model "+ counter +"/"+ modelCount);
            stopTimer();
            aggregatedCount++;
        }

        if (aggregatedCount == 0)
            ErrorReporter.exitWithError("No models could successfully be loaded and aggregated!", ExitCode.FAULTY_ARGS);
        if (aggregatedCount == 1)
            ErrorReporter.exitWithError("Only one model could be loaded, no aggregated model will be written", ExitCode.FAULTY_ARGS);

        // Total ICPs in the merged ACPRegression, used only for the summary message.
        int nCALs = ((ACPRegression) finalModel.getModelImpl()).getModels().size();
        if (failedCount > 0)
            logger.info("\nSuccessfully aggregated "+ aggregatedCount +" trained regression models" +
                    " (in total "+ nCALs +" ICPs), failed to load "+ failedCount +" models");
        else
            logger.info("\nSuccessfully aggregated "+ aggregatedCount +" trained regression models" +
                    " (in total "+ nCALs +" ICPs)");

        startTimer();
        try {
            logger.info("\nSaving aggregated model to file..");
            BundleWriter.createTemporary().writePredictorBundle(finalModel, modelFileOut,
                    encrypt, encryptionSpec);
        } catch (Exception e) {
            logger.debug("Failed creating aggregated model-bundle", e);
            ErrorReporter.exitWithError("Failed creating aggregated model-bundle, Reason: "+ e.getMessage(),
                ExitCode.FAULTY_ARGS);
        }
        stopTimer();
    }

    /**
     * Private method to report when a model which cannot be aggregated has been given
     * from user.
     * 
     * @param m The model that could not be recognized
     * @param f Filepath to model that could not be recognized
     */
    private static void reportUnrecognizedModel(OSGiSaveableModel m, String f) {
        // Maps the model's runtime type to a readable name for the error message. Order matters:
        // LabeledPrecomputedModel is tested before its supertype PrecomputedRegressionModel, and
        // the TCP classification case before the general SignaturesCPClassification case. A null m
        // fails every instanceof test and yields "not recognizable model".
        reportFailure("Could not aggregate model of type "+ (m instanceof LabeledPrecomputedModel ?
                "precomputed classification data" : (m instanceof PrecomputedRegressionModel ?
                        "precomputed regression data" : (m instanceof SignaturesCPRegression ? "acp regression model" :
                            (m instanceof SignaturesCPClassification && 
                            ((SignaturesCPClassification)m).getPredictionModel() instanceof TCPModel ? "tcp classification model" :
                                (m instanceof SignaturesCPClassification ? "acp classification model" :
                                    (m instanceof SparseModelPredictor ? "sparse predictor model" : "not recognizable model")
                                )
                            )
                        )
                    )
                )+": "+ f);
    }

    /**
     * Private method adding to 'failedCount' and reporting that an error occured while
     * loading a specific model. If program-option failFastAggregate fail fast
     * otherwise just log the error-message.
     * 
     * @param msg Message to be reported
     */
    private static void reportFailure(String msg) {
        // The count is raised before the fail-fast decision, so failedCount includes the failing
        // model in both branches.
        failedCount++;
        // With failFastAggregate set, the first failure goes to ErrorReporter.exitWithError with
        // FAULTY_ARGS; otherwise the message is only logged at error level and the caller skips to
        // the next file.
        if (failFastAggregate) {
            ErrorReporter.exitWithError(msg, ExitCode.FAULTY_ARGS);
        } else {
            logger.error(msg);
        }
    }

    /**
     * Private help method to transform a given filepath into URI
     * 
     * @param f Filepath to convert into URI
     * @return URI representation of given Filepath
     */
    private static URI toUri(String f) {
        // Make URI out of path, if fail print out reason
        URI modelFileIn = null;
        try {
            // FileUtils2.toURI failures, either IllegalArgumentException or IOException, are
            // handled here and not through reportFailure, so failedCount is raised exactly once
            // per bad path.
            modelFileIn = FileUtils2.toURI(f);
        } catch (IllegalArgumentException | IOException e) {
            failedCount++;
            if (failFastAggregate) {
                logger.debug("Faulty filepath or URI", e);
                ErrorReporter.exitWithError(e.getMessage(), ExitCode.FAULTY_ARGS);
            } else {
                // Unlike reportFailure, a non-fail-fast path failure is logged at info level
                // rather than error.
                logger.info(e.getMessage());
            }
            // A null return tells the caller loops to skip this file.
            return null;
        }
        return modelFileIn;
    }
}

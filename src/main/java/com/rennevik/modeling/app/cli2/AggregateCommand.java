/*
 * Merges several saved model bundles into one aggregated bundle and writes it to the output file.
 * `run` resets the shared static counters, checks the arguments and picks a mode from `modelType`:
 * 1 or 2 join precomputed signature problems, 3 joins trained ACP classification models and 4
 * joins trained ACP regression models. Each mode loads every listed file with `BNDLoader`, checks
 * its type (and, for classification, its labels), then joins it into one accumulating object.
 * Failures go through `recordLoadFailure` or `toUri`, which count them and either report through
 * `ErrorReporter` or only log, depending on `exitOnFailure`. At least two successful joins are
 * needed before the result is written.
 */
package com.rennevik.modeling.app.cli2;

import com.rennevik.modeling.ISaveableModel;
import com.rennevik.modeling.acp.IACPClassification;
import com.rennevik.modeling.acp.IACPRegression;
import com.rennevik.modeling.cheminf.SignaturesACPClassification;
import com.rennevik.modeling.cheminf.SignaturesACPRegression;
import com.rennevik.modeling.cheminf.SignaturesProblem;
import com.rennevik.modeling.encryption.IEncryptionSpec;
import com.rennevik.modeling.io.bndTools.BNDLoader;
import com.rennevik.modeling.io.bndTools.ModelBundleWriter;
import com.rennevik.modeling.io.bndTools.PrecomputedClassificationModel;
import com.rennevik.modeling.io.bndTools.PrecomputedModel;
import com.rennevik.modeling.sparsepredictor.BaseSparsePredictor;
import com.rennevik.modeling.utils.ArgFileExpander;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AggregateCommand extends AppResources {

    private static final Logger logger = LoggerFactory.getLogger(AggregateCommand.class);

    /**
     * Label list taken from the first classification model that has at least two labels; every
     * later model must carry an equal list. It stays null in regression modes.
     */
    private static List<String> labels = null;
    /**
     * Number of models joined so far in the current run; it decides whether anything is written.
     */
    private static int aggregatedCount = 0;
    /**
     * Number of files that could not be resolved, loaded, type-checked or joined; it is raised
     * both by `recordLoadFailure` and by `toUri`.
     */
    private static int failedCount = 0;


    /**
     * Entry point for the command; the private aggregate methods rely on the resets done here
     * because they share the static state.
     */
    protected static void run() throws IllegalArgumentException, IllegalAccessException, IOException {
        // The fields are static, so without this reset a second run in the same JVM would start
        // with the previous run's labels and counts.
        labels = null;
        aggregatedCount = 0;
        failedCount = 0;

        if (modelFiles == null || modelFiles.isEmpty()) {
            ErrorReporter.failWithUsage("Parameter -m [--modelfiles] must be given", null);
        }

        validateOutput();

        // Modes 1 and 2 share this loop; mode 1 expects precomputed classification data and mode 2
        // plain precomputed data.
        if (modelType == 1 || modelType == 2) {
            logger.debug("Aggregating in precomputed mode");
            SignaturesProblem problem = new SignaturesProblem();

            // The spec is only taken when the license allows encryption; otherwise null is passed
            // both to the loader and to the bundle writer.
            IEncryptionSpec encryptionSpec = null;
            if (license.supportsEncryption()) {
                encryptionSpec = license.getEncryptionSpec();
            }

            int current = 0;
            int total = modelFiles.size();
            logger.info("\nAggregating precomputed models..");
            for (String file : modelFiles) {
                logger.debug("Trying to aggregate model: " + file);
                startTask();
                current++;

                URI modelUri;
                // `toUri` has already counted and reported the failure when it returns null, so
                // the file is just skipped here.
                if ((modelUri = toUri(file)) == null) {
                    continue;
                }
                
                ISaveableModel model;
                try {
                    model = BNDLoader.loadModel(modelUri, encryptionSpec);
                } catch (Exception e) {
                    logger.debug("Failed loading model", e);
                    recordLoadFailure(e.getMessage());
                    continue;
                }
                
                // A classification model is accepted only if it has a non-null label list of size
                // two or more that equals the list seen first.
                if (modelType == 1) {
                    if (!(model instanceof PrecomputedClassificationModel)) {
                        reportIncompatibleModel(model, file);
                        continue;
                    }
                    
                    List<String> modelLabels = ((PrecomputedClassificationModel)model).getLabels();
                    if (modelLabels == null) {
                        recordLoadFailure("Loaded model without any labels set: " + file);
                        continue;
                    }
                    if (modelLabels.size() < 2) {
                        recordLoadFailure("Loaded model with less than 2 labels: " + file);
                        continue;
                    }
                    
                    // The first model that passes the null and size checks fixes the reference
                    // labels for all later files, even if that same model later fails to join.
                    if (labels == null) {
                        labels = modelLabels;
                    }
                    // `List.equals` compares element by element in order, so a model labelled [B,
                    // A] is rejected when the first accepted model had [A, B].
                    if (!modelLabels.equals(labels)) {
                        recordLoadFailure("Loaded model with labels: " + modelLabels + ", previous found labels: " + labels + " (model: " + file + ")");
                        continue;
                    }
                }
                else {
                    // This check must come before the `PrecomputedModel` check, because
                    // `PrecomputedClassificationModel` is a subtype of `PrecomputedModel` and
                    // would otherwise be accepted in mode 2.
                    if (model instanceof PrecomputedClassificationModel) {
                        reportIncompatibleModel(model, file);
                        continue;
                    }
                    if (!(model instanceof PrecomputedModel)) {
                        reportIncompatibleModel(model, file);
                        continue;
                    }
                }

                try {
                    // The cast cannot fail here because both branches above only let
                    // `PrecomputedModel` instances (or subtypes) through. An
                    // `IllegalArgumentException` is reported with its message only, while other
                    // exceptions also get their stack trace logged at debug level.
                    problem.joinShallow(((PrecomputedModel)model).getSignaturesProblem());
                } catch (IllegalArgumentException iae) {
                    recordLoadFailure("Failed aggregating model: " + file + ", Reason: " + iae.getMessage());
                    continue;
                } catch (Exception ex) {
                    logger.debug("Encountered Exception trying to join SignaturesProblems", ex);
                    recordLoadFailure("Failed aggregating model: " + file + ", Reason: " + ex.getMessage());
                    continue;
                }
                logger.info(" - Aggreageted model " + current + "/" + total);
                finishTask();
                aggregatedCount++;
            }

            // At least two joined models are needed; with zero or one, the run is reported as a
            // usage failure instead of writing a bundle.
            if (aggregatedCount == 0) {
                ErrorReporter.failWithUsage("No models could successfully be loaded and aggregated!", null);
            }
            if (aggregatedCount == 1) {
                ErrorReporter.failWithUsage("Only one model could be loaded, no aggregated model will be written", null);
            }

            if (failedCount > 0) {
                logger.info("\nSuccessfully aggregated " + aggregatedCount + " precomputed models, failed to load " + failedCount + " models");
            }
            else {
                logger.info("\nSuccessfully aggregated " + aggregatedCount + " precomputed models");
            }

            startTask();
            
            PrecomputedModel model;
            // The joined problem is wrapped in the same kind of model as the inputs. For mode 1 it
            // carries the shared label list found during loading.
            if (modelType == 1) {
                model = new PrecomputedClassificationModel(problem, modelName, modelCategory, modelVersion, labels);
            }
            else {
                model = new PrecomputedModel(problem, modelName, modelCategory, modelVersion);
            }
            
            try {
                logger.info("\nSaving aggregated model to file..");
                // A write failure is logged with its stack trace at debug level and reported as a
                // usage failure with the exception's message.
                ModelBundleWriter.createTemporary().writeSignaturesBundle(model, outputFile, bundleName, bundleDescription, encryptionSpec);
            } catch (Exception ex) {
                logger.debug("Failed creating aggregated model-bundle", ex);
                ErrorReporter.failWithUsage("Failed creating aggregated model-bundle, Reason: " + ex.getMessage(), null);
            }
            finishTask();
        }

        else if (modelType == 3) {
            logger.debug("Aggregating in trained classification mode");
            aggregateClassification();
        }
        else if (modelType == 4) {
            logger.debug("Aggregating in trained regression mode");
            aggregateRegression();
        }
        else {
            // Any `modelType` outside 1 to 4 ends up here, after `validateOutput` has already run.
            ErrorReporter.failWithUsage("Parameter -mt [--model-type] must be 1-4", null);
        }

        logger.info("");
    }

    /**
     * Joins every trained ACP classification model in `modelFiles` into one new model, using the
     * same label rules as precomputed mode 1, then writes it as a bundle. It assumes that `run`
     * has reset `labels` and the counters.
     */
    private static void aggregateClassification() throws IllegalAccessException, IOException {
        SignaturesACPClassification aggregatedModel = new SignaturesACPClassification(null);
        
        IEncryptionSpec encryptionSpec = null;
        if (license.supportsEncryption()) {
            encryptionSpec = license.getEncryptionSpec();
        }

        int current = 0;
        int total = modelFiles.size();
        logger.info("\nAggregating classification models..");
        for (String file : modelFiles) {
            startTask();
            logger.debug("Trying to aggregate model: " + file);
            current++;

            URI modelUri;
            if ((modelUri = toUri(file)) == null) {
                continue;
            }

            ISaveableModel model;
            try {
                model = BNDLoader.loadModel(modelUri, encryptionSpec);
            } catch (Exception e) {
                logger.debug("Failed loading model", e);
                recordLoadFailure(e.getMessage());
                continue;
            }
            
            // Only `SignaturesACPClassification` instances are accepted; any other loaded type is
            // counted as a failure with a description of what it was.
            if (!(model instanceof SignaturesACPClassification)) {
                reportIncompatibleModel(model, file);
                continue;
            }

            SignaturesACPClassification modelToJoin = (SignaturesACPClassification)model;
            List<String> modelLabels = modelToJoin.getLabels();
            
            if (modelLabels == null) {
                recordLoadFailure("Loaded model without any labels set: " + file);
                continue;
            }
            if (modelLabels.size() < 2) {
                recordLoadFailure("Loaded model with less than 2 labels: " + file);
                continue;
            }
            
            // The reference labels come from the first model that passes the null and size checks,
            // as in precomputed mode; a later mismatch skips only that file.
            if (labels == null) {
                labels = modelLabels;
            }
            if (!modelLabels.equals(labels)) {
                recordLoadFailure("Loaded model with labels: " + modelLabels + ", previous found labels: " + labels + " (model: " + file + ")");
                continue;
            }

            try {
                // `join` may refuse a model with an `IllegalArgumentException`; that file is then
                // counted as failed and the loop moves on to the next one.
                aggregatedModel.join(modelToJoin);
            } catch (IllegalArgumentException iae) {
                logger.debug("Could not join in model: " + file, iae);
                recordLoadFailure("Could not aggreagate model: " + file + ", Reason: " + iae.getMessage());
                continue;
            } catch (Exception ex) {
                logger.debug("Encountered Exception trying to join SignaturesProblems", ex);
                recordLoadFailure("Failed aggregating model: " + file + ", Reason: " + ex.getMessage());
                continue;
            }

            logger.info(" - Aggreageted model " + current + "/" + total);
            aggregatedCount++;
            finishTask();
        }

        if (aggregatedCount == 0) {
            ErrorReporter.failWithUsage("No models could successfully be loaded and aggregated!", null);
        }
        if (aggregatedCount == 1) {
            ErrorReporter.failWithUsage("Only one model could be loaded, no aggregated model will be written", null);
        }

        // Reports how many ICPs the joined model holds, read from the list of models in its
        // underlying ACP implementation.
        int numIcps = ((IACPClassification)aggregatedModel.getModelImpl()).getModels().size();
        if (failedCount > 0) {
            logger.info("\nSuccessfully aggregated " + aggregatedCount + " trained classification models (in total " + numIcps + " ICPs), failed to load " + failedCount + " model(s)");
        }
        else {
            logger.info("\nSuccessfully aggregated " + aggregatedCount + " trained classification models (in total " + numIcps + " ICPs)");
        }

        startTask();
        try {
            logger.info("\nSaving aggregated model to file..");
            ModelBundleWriter.createTemporary().writeSignaturesBundle(aggregatedModel, outputFile, bundleName, bundleDescription, encryptionSpec);
        } catch (Exception ex) {
            logger.debug("Failed creating aggregated model-bundle", ex);
            ErrorReporter.failWithUsage("Failed creating aggregated model-bundle, Reason: " + ex.getMessage(), null);
        }
        finishTask();
    }

    /**
     * Joins every trained ACP regression model in `modelFiles` into one new model and writes it as
     * a bundle. Unlike the classification path, no label checks are made; only the type and the
     * outcome of `join` decide whether a file counts.
     */
    private static void aggregateRegression() throws IllegalAccessException {
        SignaturesACPRegression aggregatedModel = new SignaturesACPRegression(null);
        
        IEncryptionSpec encryptionSpec = null;
        if (license.supportsEncryption()) {
            encryptionSpec = license.getEncryptionSpec();
        }

        int current = 0;
        int total = modelFiles.size();
        logger.info("\nAggregating regression models..");
        for (String file : modelFiles) {
            startTask();
            logger.debug("Trying to aggregate model: " + file);
            current++;

            URI modelUri;
            if ((modelUri = toUri(file)) == null) {
                continue;
            }
            
            ISaveableModel model;
            try {
                model = BNDLoader.loadModel(modelUri, encryptionSpec);
            } catch (Exception e) {
                logger.debug("Failed loading model", e);
                recordLoadFailure(e.getMessage());
                continue;
            }
            
            // Only `SignaturesACPRegression` instances can be joined; anything else is counted as
            // a failure.
            if (!(model instanceof SignaturesACPRegression)) {
                reportIncompatibleModel(model, file);
                continue;
            }

            try {
                aggregatedModel.join((SignaturesACPRegression)model);
            } catch (IllegalArgumentException iae) {
                logger.debug("Could not join in model: " + file, iae);
                recordLoadFailure("Could not aggreagate model: " + file + ", Reason: " + iae.getMessage());
                continue;
            } catch (Exception ex) {
                logger.debug("Encountered Exception trying to join SignaturesProblems", ex);
                recordLoadFailure("Failed aggregating model: " + file + ", Reason: " + ex.getMessage());
                continue;
            }

            logger.info(" - Aggreageted model " + current + "/" + total);
            finishTask();
            aggregatedCount++;
        }

        if (aggregatedCount == 0) {
            ErrorReporter.failWithUsage("No models could successfully be loaded and aggregated!", null);
        }
        if (aggregatedCount == 1) {
            ErrorReporter.failWithUsage("Only one model could be loaded, no aggregated model will be written", null);
        }

        // Reports the size of the joined model's ICP list from its ACP implementation.
        int numIcps = ((IACPRegression)aggregatedModel.getModelImpl()).getModels().size();
        if (failedCount > 0) {
            logger.info("\nSuccessfully aggregated " + aggregatedCount + " trained regression models (in total " + numIcps + " ICPs), failed to load " + failedCount + " models");
        }
        else {
            logger.info("\nSuccessfully aggregated " + aggregatedCount + " trained regression models (in total " + numIcps + " ICPs)");
        }

        startTask();
        try {
            logger.info("\nSaving aggregated model to file..");
            ModelBundleWriter.createTemporary().writeSignaturesBundle(aggregatedModel, outputFile, bundleName, bundleDescription, encryptionSpec);
        } catch (Exception ex) {
            logger.debug("Failed creating aggregated model-bundle", ex);
            ErrorReporter.failWithUsage("Failed creating aggregated model-bundle, Reason: " + ex.getMessage(), null);
        }
        finishTask();
    }

    /**
     * Builds a readable type name for a model that does not fit the current mode and records it as
     * a failure.
     */
    private static void reportIncompatibleModel(ISaveableModel model, String file) {
        // The order of the tests matters: `PrecomputedClassificationModel` is tested before
        // `PrecomputedModel` so that a classification model is not labelled as regression data.
        String objType = model instanceof PrecomputedClassificationModel ? "precomputed classification data"
                : (model instanceof PrecomputedModel ? "precomputed regression data" :
                (model instanceof SignaturesACPRegression ? "acp regression model" :
                (model instanceof SignaturesACPClassification ? "acp classification model" :
                (model instanceof BaseSparsePredictor ? "sparse predictor model" : "not recognizable model"))));

        recordLoadFailure("Could not aggregate model of type " + objType + ": " + file);
    }

    /**
     * Every failure counts. With `exitOnFailure` set, the reason is passed to
     * `ErrorReporter.failWithUsage`; otherwise it is only logged as an error and the caller skips
     * the file.
     */
    private static void recordLoadFailure(String reason) {
        failedCount++;
        if (exitOnFailure) {
            ErrorReporter.failWithUsage(reason, null);
        }
        else {
            logger.error(reason);
        }
    }

    /**
     * Resolves a file argument through `ArgFileExpander` and returns null on an
     * `IllegalArgumentException` or `IOException`. The failure is counted directly instead of
     * through `recordLoadFailure`; it is reported with `ErrorReporter.fail` under `exitOnFailure`,
     * and otherwise logged only at info level.
     */
    private static URI toUri(String fileUri) {
        try {
            return ArgFileExpander.getURI(fileUri);
        } catch (IllegalArgumentException | IOException e) {
            failedCount++;
            if (exitOnFailure) {
                logger.debug("Faulty filepath or URI", e);
                ErrorReporter.fail(e.getMessage());
            }
            else {
                logger.info(e.getMessage());
            }
            return null;
        }
    }

}

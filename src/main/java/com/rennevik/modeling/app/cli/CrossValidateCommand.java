/*
 * Runs k-fold cross validation of a conformal predictor built from a training chemical file, for
 * classification (cpType 1 or 3) or regression (cpType 2 or 4). run() creates the matching
 * predictor, validates the options, reads the training file into signatures, applies the SVM
 * parameters to the ICP implementation, calls crossValidate and then logs the resulting
 * statistics. The steps must happen in this order: data is loaded before crossValidate, and the
 * SVM settings must be in place before crossValidate runs.
 */
package com.rennevik.modeling.app.cli;

import com.rennevik.util.Statistics;
import com.rennevik.modeling.app.ExitCode;
import com.rennevik.modeling.app.output.ErrorReporter;
import com.rennevik.modeling.cheminf.SignaturesCPClassification;
import com.rennevik.modeling.cheminf.SignaturesCPRegression;
import com.rennevik.modeling.cheminf.SignaturesPredictor;
import com.rennevik.modeling.ml.CVResult;
import com.rennevik.modeling.ml.cp.acp.ACPModel;
import com.rennevik.modeling.ml.cp.icp.ICPSVMModel;

import java.io.IOException;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains static methods for running cross validate
 */
public class CrossValidateCommand extends CliSettings {
    private static final Logger logger = LoggerFactory.getLogger(CrossValidateCommand.class);

    // Code for CROSS VALIDATE
    /**
     * Runs cross validation
     *
     * @throws Exception
     */
    protected static void run() throws Exception {
        // cpType 5 and 6 are rejected before any predictor is created; the message names them as
        // TCP problems.
        if (cpType == 5 || cpType == 6)
            ErrorReporter.exitWithError("TCP problems cannot be runned with crossvalidate", ExitCode.FAULTY_ARGS);

        // Set up the predictor for the given cp type
        SignaturesPredictor pm = null;
        // The predictor is created before the license and parameter checks below, so an invalid
        // option is only reported after this step.
        if (cpType == 1 || cpType == 3) {
            logger.debug("running crossvalidate in classification mode");
            pm = createClassification();
        } else if (cpType == 2 || cpType == 4) {
            logger.debug("running crossvalidate in regression mode");
            pm = createRegression();
        } else {
            logger.debug("was given cptype=="+ cpType);
            ErrorReporter.exitWithError("-c [--cptype] not valid: "+
                cpType, ExitCode.FAULTY_ARGS);
        }
        // set the signaturesgenerator in case of custom settings
        if (signaturesGenerator != null)
            pm.getSignaturesProblem().setSignaturesGenerator(signaturesGenerator);

        // some checks of input data
        if (!license.isStandardOrPro())
            ErrorReporter.exitWithError("Need a Standard or PRO License for running crossvalidate command",
                ExitCode.MISSING_PERMISSIONS);
        // Values from 0 to 1 inclusive pass this check.
        if (cvConfidence < 0 || cvConfidence > 1)
            ErrorReporter.exitWithError("Parameter -co [--confidence] must be in the range (0,1)", ExitCode.FAULTY_ARGS);
        if (cvFolds < 2)
            ErrorReporter.exitWithError("Parameter -k [--cv-folds] must be at least 2", ExitCode.FAULTY_ARGS);
        if ((cpType == 4 || cpType == 2) && labels != null)
            ErrorReporter.exitWithError("Parameter -l [--labels] cannot be given in regression mode", ExitCode.FAULTY_ARGS);
        // The null check must come before the size check below, which calls labels.size() in the
        // same classification modes.
        if ((cpType == 3 || cpType == 1) && labels == null)
            ErrorReporter.exitWithError("Parameter -l [--labels] must be given in classification mode", ExitCode.FAULTY_ARGS);
        if ((cpType == 3 || cpType == 1) && labels.size() < 2)
            ErrorReporter.exitWithError("Parameter -l [--labels] must be of at least size 2, given labels: "+ labels,
                ExitCode.FAULTY_ARGS);
        // The calibration ratio must be strictly between 0 and 1; for example 0.2 passes, while 0
        // or 1 are rejected.
        if (calibrationRatio >= 1 || calibrationRatio <= 0)
            ErrorReporter.exitWithError("Parameter -cr [--calibration-ratio] must be in the range (0,1)", ExitCode.FAULTY_ARGS);
        if (trainUri == null)
            ErrorReporter.exitWithError("Missing parameter -t [--trainfile]", ExitCode.FAULTY_ARGS);

        // try extracting information and generating signatures
        logger.info("\nReading train file and performing signature generation..");
        startTimer();
        try {
            // After the checks above, labels is non-null only in classification mode, so it
            // decides which predictor cast and fromChemFile overload is used.
            if (labels != null)
                ((SignaturesCPClassification)pm).fromChemFile(trainUri, property, labels);
            else
                ((SignaturesCPRegression)pm).fromChemFile(trainUri, property);
        } catch (IllegalArgumentException | IOException | IllegalAccessException e2){
            // Known parse errors pass their own message on with a null exit code; any other
            // exception is replaced by a generic message about the file format or the response
            // name.
            logger.debug("Error parsing as ChemFile: ", e2);
            ErrorReporter.exitWithError(e2.getMessage(), null);
        } catch (Exception e) {
            logger.debug("Error parsing as ChemFile: ", e);
            ErrorReporter.exitWithError("Parameter -t [--trainfile] not in SMILES or SDF format, or " +
                "parameter -rn [--response-name] not correctly set",
                ExitCode.FAULTY_ARGS);
        }
        stopTimer();

        // Assumes the predictor is ACP-based with an ICPSVMModel implementation; the SVM
        // parameters are set on it after the data is loaded and before cross validation starts.
        ICPSVMModel svmModel = (ICPSVMModel) ((ACPModel) pm.getPredictionModel()).getICPImplementation();
        applySvmParams(svmModel);

        // run the actual crossvalidation
        startTimer();
        logger.info("\nStarting the cross validation..");
        CVResult crossvalidationResults = pm.crossValidate(cvFolds, nrModels,
                calibrationRatio, cvConfidence);
        // In regression mode labels is null, so the result gets null class labels.
        crossvalidationResults.setClassLabels(labels);
        logger.info("Finished");
        stopTimer();

        logger.info("\nCross validation finished with the following stats:");
        // Output format 1 prints every value from the result map as JSON; any other format prints
        // a fixed set of lines chosen by cpType.
        if (outputFormat == 1){
            logger.info(JSONObject.toJSONString(Statistics.formatValues(crossvalidationResults.toMap())));
        } else if (cpType == 2 || cpType == 4) {
            logger.info("Efficiency="+Statistics.format(crossvalidationResults.getEfficiency()));
            logger.info("RMSE="+ Statistics.format(crossvalidationResults.getRmse()));
            logger.info("Validity="+ Statistics.format(crossvalidationResults.getValidity()));

        } else if (cpType == 1 || cpType == 3) {
            logger.info("Efficiency="+Statistics.format(crossvalidationResults.getEfficiency()));
            logger.info("Observed Fuzziness="+Statistics.format(crossvalidationResults.getObservedFuzziness()));
            // Only the first two labels get per-class fuzziness lines, matching the Class0 and
            // Class1 getters; any further labels are not printed here.
            logger.info("Observed Fuzziness (label="+labels.get(0)+")="+Statistics.format(crossvalidationResults.getObservedFuzzinessClass0()));
            logger.info("Observed Fuzziness (label="+labels.get(1)+")="+Statistics.format(crossvalidationResults.getObservedFuzzinessClass1()));
            logger.info("Validity="+ Statistics.format(crossvalidationResults.getValidity()));
        }
        logger.info("");
    }
}

/*
 * Runs k-fold cross-validation of a signatures ACP built from a training chemistry file. The
 * command rejects TCP types, creates a classification ACP (`cpType` 1 or 3) or a regression ACP
 * (`cpType` 2 or 4), checks the license and parameters, reads the training file, applies the SVM
 * settings, cross-validates and logs the resulting statistics.
 */
package com.rennevik.modeling.app.cli2;

import com.rennevik.modeling.CVResult;
import com.rennevik.modeling.ICPDataset;
import com.rennevik.modeling.cheminf.SignaturesACP;
import com.rennevik.modeling.icp.IICPSVMModel;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrossValidateCommand extends AppResources {

    private static final Logger logger = LoggerFactory.getLogger(CrossValidateCommand.class);

    protected static void run() throws Exception {

        // `cpType` 5 and 6 are rejected first, before the ACP is created or the license is
        // checked.
        if (cpType == 5 || cpType == 6) {
            ErrorReporter.fail("TCP problems cannot be runned with crossvalidate");
        }

        SignaturesACP signACP = null;
        if (cpType == 1 || cpType == 3) {
            logger.debug("running crossvalidate in classification mode");
            signACP = createClassificationACP();
        }
        else if (cpType == 2 || cpType == 4) {
            logger.debug("running crossvalidate in regression mode");
            signACP = createRegressionACP();
        }
        else {
            logger.debug("was given cptype==" + cpType);
            ErrorReporter.fail("-c [--cptype] not valid: " + cpType);
        }

        if (!license.isStandardOrPro()) {
            ErrorReporter.fail("Need a Standard or PRO License for running crossvalidate command");
        }

        // The check accepts values from 0.0 to 1.0 inclusive.
        if (confidence < 0.0 || confidence > 1.0) {
            ErrorReporter.fail("Parameter -co [--confidence] must be in the range (0,1)");
        }

        if (cvFolds < 2) {
            ErrorReporter.fail("Parameter -k [--cv-folds] must be at least 2");
        }

        // Labels are allowed only in classification mode and are required there, with at least two
        // entries.
        if ((cpType == 4 || cpType == 2) && classLabels != null) {
            ErrorReporter.fail("Parameter -l [--labels] cannot be given in regression mode");
        }

        if ((cpType == 3 || cpType == 1) && classLabels == null) {
            ErrorReporter.fail("Parameter -l [--labels] must be given in classification mode");
        }

        if ((cpType == 3 || cpType == 1) && classLabels.size() < 2) {
            ErrorReporter.fail("Parameter -l [--labels] must be of at least size 2, given labels: " + classLabels);
        }

        // Both ends are excluded: 0.2 passes, but 0.0 and 1.0 are rejected.
        if (calibrationRatio >= 1.0 || calibrationRatio <= 0.0) {
            ErrorReporter.fail("Parameter -cr [--calibration-ratio] must be in the range (0,1)");
        }


        if (trainFile == null) {
            ErrorReporter.fail("Missing parameter -t [--trainfile]");
        }

        logger.info("\nReading train file and performing signature generation..");
        startTask();

        // Classification files are read with the given labels. Exceptions of the three listed
        // types keep their own message, while any other exception is replaced by a hint about the
        // file format or `--response-name`.
        try {
            if (classLabels != null) {
                signACP.fromChemFile(trainFile, responseName, classLabels);
            }
            else {
                signACP.fromChemFile(trainFile, responseName);
            }
        } catch (IllegalArgumentException | IOException | IllegalAccessException iae) {
            logger.debug("Error parsing as ChemFile: ", iae);
            ErrorReporter.failWithUsage(iae.getMessage(), null);
        }
        catch (Exception ex) {
            logger.debug("Error parsing as ChemFile: ", ex);
            ErrorReporter.fail("Parameter -t [--trainfile] not in SMILES or SDF format, or parameter -rn [--response-name] not correctly set");
        }

        finishTask();

        // The ICP implementation is cast to `IICPSVMModel` so that the command-line SVM parameters
        // can be set before cross-validation runs.
        applySVMParameters((IICPSVMModel)signACP.getModelImpl().getICPImplementation());

        startTask();

        logger.info("\nStarting the cross validation..");
        // Uses `cvFolds` folds, `numModels` models, the calibration ratio and the confidence level
        // checked above.
        CVResult result = signACP.cross_validate(cvFolds, numModels, calibrationRatio, confidence);
        logger.info("Finished");

        finishTask();

        logger.info("\nCross validation finished with the following stats:");
        // Regression results also include RMSE; classification reports only efficiency and
        // validity.
        if (cpType == 2 || cpType == 4) {
            logger.info("Efficiency=" + ICPDataset.formatNumber(result.getEfficiency()));
            logger.info("RMSE=" + ICPDataset.formatNumber(result.getRmse()));
            logger.info("Validity=" + ICPDataset.formatNumber(result.getValidity()));
        } else if (cpType == 1 || cpType == 3) {
            logger.info("Efficiency=" + ICPDataset.formatNumber(result.getEfficiency()));
            logger.info("Validity=" + ICPDataset.formatNumber(result.getValidity()));
        }
        logger.info("");
    }
}

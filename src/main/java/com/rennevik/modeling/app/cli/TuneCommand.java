/*
 * Runs the tune command: it checks the command-line settings held in CliSettings, builds a
 * classification or regression predictor from the training file, runs a GridSearch
 * cross-validation over the cost, gamma and beta ranges, and reports the optimal values to the log
 * and, if one is given, to an output file. run must be the entry point, because it validates the
 * shared static settings that runGridSearch then relies on. When printAll is set, run attaches a
 * stdout appender to the GridSearch logger, and restoreLogging detaches it on both the normal and
 * the exception path.
 */
package com.rennevik.modeling.app.cli;

import static com.rennevik.modeling.app.ExitCode.FAULTY_ARGS;
import static com.rennevik.modeling.app.ExitCode.MISSING_PERMISSIONS;
import static com.rennevik.modeling.app.ExitCode.PROGRAM_ERROR;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;

import com.rennevik.modeling.app.output.ErrorReporter;
import com.rennevik.modeling.cheminf.SignaturesCPClassification;
import com.rennevik.modeling.cheminf.SignaturesCPRegression;
import com.rennevik.modeling.cheminf.SignaturesPredictor;
import com.rennevik.modeling.commons.Diagnostics;
import com.rennevik.modeling.gridsearch.GridSearch;
import com.rennevik.modeling.gridsearch.GridSearch.OptimizationType;
import com.rennevik.modeling.gridsearch.GridSearchResult;
import com.rennevik.modeling.ml.cp.nonconf.NonconfMeasureFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class {@link TuneCommand} executes the CLI mode for tuning SVM parameters.
 *
 * @see GridSearch
 */
public class TuneCommand extends CliSettings {

    private static final Logger logger = LoggerFactory.getLogger(TuneCommand.class);

    private static Appender<ILoggingEvent> logAppender = null;

    /**
     * Validates the tune arguments and dispatches the tune CLI command to run in regression or classification mode,
     * depending on the value of {@link CliSettings#cpType}.
     */
    protected static void run() throws IllegalArgumentException, IllegalAccessException {

        // The cpType codes are handled as follows: 5 and 6 are rejected with the tcp message, 1
        // and 3 are the classification codes and 2 and 4 are the regression codes, matching the
        // dispatch further down.
        if (cpType.intValue() == 5 || cpType.intValue() == 6) {
            ErrorReporter.reportError("tune cannot be runned in tcp mode", "tune", FAULTY_ARGS);
        }

        if (trainUri == null) {
            ErrorReporter.reportError("Missing parameter -t [--trainfile]", FAULTY_ARGS);
        }

        if (cvFolds < 2) {
            ErrorReporter.reportError("Parameter -k [--cv-folds] must be at least 2", FAULTY_ARGS);
        }

        // Labels decide which predictor cast runGridSearch uses, so they must be absent for
        // regression and present for classification.
        if ((cpType.intValue() == 4 || cpType.intValue() == 2) && labels != null) {
            ErrorReporter.reportError("Cannot give parameter -l [--labels] in regression mode", FAULTY_ARGS);
        }

        if ((cpType.intValue() == 3 || cpType.intValue() == 1) && (labels == null || labels.isEmpty())) {
            ErrorReporter.reportError("Parameter -l [--labels] must be given in classification mode", FAULTY_ARGS);
        }

        if (!license.isStandardOrPro()) {
            ErrorReporter.reportError("Need a Standard or PRO License for running tune command", MISSING_PERMISSIONS);
        }

        if (cvConfidence < 0 || cvConfidence > 1) {
            ErrorReporter.reportError("Parameter -co [--confidence] must be in the range [0,1]", FAULTY_ARGS);
        }

        if (optimizationType == null) {
            ErrorReporter.reportError("Parameter -opt [--optimization] must be given", FAULTY_ARGS);
        }

        // This check tests cpType, the same setting the mode dispatch below uses.
        if ((cpType.intValue() == 1 || cpType.intValue() == 3) && optimizationType == OptimizationType.OPTIMIZE_RMSE) {
            // OPTIMIZE_RMSE is rejected only for classification codes, so regression accepts
            // either optimization type.
            ErrorReporter.reportError("Parameter -opt [--optimization] cannot be 'rmse' when running in classification mode",
                    FAULTY_ARGS);
        }

        // Both bounds are exclusive: for example, 0.2 passes, while 0 and 1.0 are rejected.
        if (calibrationRatio >= 1 || calibrationRatio <= 0) {
            ErrorReporter.reportError("Parameter -cr [--calibration-ratio] must be in the range (0,1)", FAULTY_ARGS);
        }

        if (betaRange != null) {
            // Every entry is checked, so a list such as {0, 0.5, -1} is rejected because of its
            // last value.
            for (double d : betaRange) {
                if (d < 0) {
                    ErrorReporter.reportError("Parameter --beta-values must be equal to or greater than 0", FAULTY_ARGS);
                }
            }
        }

        if (CliSettings.outputFile != null) {
            File parentFile = outputFile.getParentFile();
            // Missing parent folders are created so that the FileWriter opened in runGridSearch
            // can create the file itself.
            if (parentFile != null && !parentFile.exists()) {
                try {
                    FileUtils.forceMkdir(parentFile);
                } catch (IOException e) {
                    ErrorReporter.reportError("Could not create parent folders to outputfile: " + e.getMessage(), null);
                }
            }
        }

        // print the grid search debug output to stdout
        if (printAll) {
            // This local variable shadows the static logger field for the rest of this block only.
            ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(GridSearch.class);
            logger.setLevel(Level.DEBUG);
            // The appender is kept in a static field so that restoreLogging can detach
            // exactly this instance afterwards.
            logAppender = Diagnostics.addAppender(logger, System.out, "%m%n");
        }

        try {
            if (cpType.intValue() == 1 || cpType.intValue() == 3) {
                logger.debug("Running tune in classification mode");
                runGridSearch(createClassification());
            } else if (cpType.intValue() == 2 || cpType.intValue() == 4) {
                logger.debug("Running tune in regression mode");
                runGridSearch(createRegression());
            } else {
                ErrorReporter.reportError("Parameter -c [--cptype] not valid: " + cpType, "tune", FAULTY_ARGS);
            }

        } catch (Exception ex) {
            // The catch block restores logging and rethrows the same exception, so the debug
            // appender does not stay attached after a failure.
            restoreLogging();
            throw ex;
        }
        // This call covers the normal path, which the catch block does not reach.
        restoreLogging();
    }

    /**
     * Resets the grid search logger to INFO level and detaches the debug appender, if one was added.
     */
    private static void restoreLogging() {
        ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(GridSearch.class);

        // The level is reset to INFO even when printAll was off and the level was never raised.
        logger.setLevel(Level.INFO);
        // A null appender means no debug output was set up, so there is nothing to remove.
        if (logAppender != null) {
            Diagnostics.removeAppender(logger, logAppender);
        }
    }

    /**
     * Executes grid search cross validations to find optimal SVM parameters for the training file
     */
    private static void runGridSearch(SignaturesPredictor signacp)
            throws IllegalArgumentException, IllegalAccessException {

        // A null writer means results go only to the log, and GridSearch receives null through
        // setWriter.
        Writer writer = null;

        if (CliSettings.outputFile != null) {
            try {
                writer = new BufferedWriter(new FileWriter(CliSettings.outputFile));
            } catch (IOException e) {
                ErrorReporter.reportError("Could not write output file " + CliSettings.outputFile,
                        PROGRAM_ERROR);
            }
        }

        logger.info("\nReading train file and performing signature generation..");
        startTimer();
        try {
            // Labels select the classification cast, which matches the predictor only because run
            // accepts labels solely for classification codes and requires them there.
            if (labels != null) {
                ((SignaturesCPClassification) signacp).fromChemFile(CliSettings.trainUri, property, labels);
            } else {
                ((SignaturesCPRegression) signacp).fromChemFile(CliSettings.trainUri, property);
            }
        } catch (IllegalArgumentException | IOException e) {
            // The message of an argument or IO error is reported as given, while any other parsing
            // failure gets a generic message about the file format or response name.
            logger.debug("Exception in acpTune", e);
            ErrorReporter.reportError(e.getMessage(), FAULTY_ARGS);
        } catch (Exception e) {
            logger.debug("Error parsing as ChemFile", e);
            ErrorReporter.reportError("Parameter -t [--trainfile] not in SMILES or SDF format, "
                            + "or parameter -rn [--response-name] not correctly set",
                    FAULTY_ARGS);
        }
        stopTimer();

        // The fold count, number of models, calibration ratio, confidence and calibration settings
        // are all passed in before the optional ranges are applied through setters.
        GridSearch tune = new GridSearch(cvFolds, nrModels, calibrationRatio, cvConfidence, cvCalibration);

        tune.setWriter(writer);

        if (costRange != null) {
            // Each range is a triple of start, step and end, read in that order through getValue0
            // to getValue2 and passed to GridSearch as int values.
            tune.setC_START(costRange.getValue0().intValue());
            tune.setC_STEP(costRange.getValue1().intValue());
            tune.setC_END(costRange.getValue2().intValue());
        }

        if (gammaRange != null) {
            tune.setGamma_START(gammaRange.getValue0().intValue());
            tune.setGamma_STEP(gammaRange.getValue1().intValue());
            tune.setGamma_END(gammaRange.getValue2().intValue());
        }

        if (betaRange != null) {
            tune.setBetaValues(betaRange);
        }

        GridSearchResult result = null;
        logger.info("\nRunning tune cross validations..");
        startTimer();
        try {
            // The search method is chosen by the runtime type of the predictor, not by cpType.
            if (signacp instanceof SignaturesCPClassification) {
                result = tune.gridsearchClassification((SignaturesCPClassification) signacp, optimizationType);
            } else if (signacp instanceof SignaturesCPRegression) {
                result = tune.gridsearchRegression((SignaturesCPRegression) signacp, optimizationType);
            } else {
                logger.debug("In the gridSearch - signacp is of class: " + signacp.getClass());
                throw new IllegalArgumentException(
                        "signacp can only be a SignaturesCPClassification or SignaturesCPRegression");
            }
        } catch (Exception e) {
            // If the search throws, its message is reported and result keeps its null value.
            ErrorReporter.reportError(e.getMessage(), null);
        }
        logger.info("Finished");
        stopTimer();

        StringBuilder sb = new StringBuilder();
        sb.append("\nOptimal SVM parameters found by tune using ");
        // Only efficiency and RMSE have a label here, and the label names the criterion in the
        // summary line.
        if (optimizationType == OptimizationType.OPTIMIZE_EFFICIENCY) {
            sb.append("Efficiency");
        } else if (optimizationType == OptimizationType.OPTIMIZE_RMSE) {
            sb.append("RMSE");
        }
        sb.append(" as optimization criteria:\n");
        sb.append("   Cost:  " + result.getOptimalC() + "\n");

        // A gamma line is added only when method is 2.
        if (method.intValue() == 2) {
            sb.append("   Gamma: " + result.getOptimalGamma() + "\n");
        }
        // A beta line is added only when the nonconformity measure is the log-normalized
        // regression measure and beta values were given.
        if (CliSettings.nonconfMeasure instanceof NonconfMeasureFactory.LogNormalizedNonconfMeasureRegression
                && betaRange != null) {
            sb.append("   Beta:  " + result.getOptimalBeta() + "\n");
        }

        // The same summary text is logged and then written to the output file.
        logger.info(sb.toString());

        if (writer != null) {
            try {
                writer.write(sb.toString());
                // The writer is closed only after a successful write, and a failure there is
                // logged as an error rather than reported through ErrorReporter.
                writer.close();
            } catch (IOException e) {
                logger.error("Could not finish writing the output file " + CliSettings.outputFile);
            }
        }
    }

}

/*
 * Runs the tune command: runTune validates the inherited options, optionally sends GridSearch
 * debug output to standard output, and passes a classification or regression signatures model to
 * tuneAcp. tuneAcp reads the train file and runs a cross-validated grid search over cost, gamma
 * and beta values. It then reports the optimal values to the log and, if an output file is set, to
 * that file. restoreLogging resets the GridSearch logger when runTune completes or when either of
 * its catch blocks runs.
 */
package com.rennevik.modeling.app.cli2;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;

import com.rennevik.modeling.cheminf.SignaturesACP;
import com.rennevik.modeling.cheminf.SignaturesACPClassification;
import com.rennevik.modeling.cheminf.SignaturesACPRegression;
import com.rennevik.modeling.gridsearch.GridSearch;
import com.rennevik.modeling.gridsearch.GridSearch.OptimizationType;
import com.rennevik.modeling.gridsearch.GridSearchResult;
import com.rennevik.modeling.logging.LoggerUtils;
import com.rennevik.modeling.nonconf.NonconfMeasureFactory.LogNormalizedNonconfMeasureRegression;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TuneCommand extends AppResources {

	private final static Logger logger = LoggerFactory.getLogger(TuneCommand.class);

	/**
	 * Holds the appender attached in verbose mode so that restoreLogging can detach it; null means
	 * none was attached.
	 */
	private static Appender<ILoggingEvent> logAppender = null;

	protected static void runTune() throws IllegalArgumentException, IllegalAccessException {
		// cpType 5 and 6 are rejected as TCP modes, and only 1 to 4 are dispatched further down.
		if (cpType == 5 || cpType == 6) {
			ErrorReporter.failWithUsage("tune cannot be runned in tcp mode", null);
		}
		if (trainFile == null) {
			ErrorReporter.fail("Missing parameter -t [--trainfile]");
		}
		// Cross-validation needs at least two folds; for example, cvFolds 1 is rejected.
		if (cvFolds < 2) {
			ErrorReporter.failWithUsage("Parameter -k [--cv-folds] must be at least 2", null);
		}
		if (cpType == 4 || cpType == 2) {
			if (labels != null) {
				ErrorReporter.fail("Cannot give parameter -l [--labels] in regression mode");
			}
		}
		if (!licenseCheck.hasStandardOrProLicense()) {
			ErrorReporter.fail("Need a Standard or PRO License for running tune command");
		}
		// Confidence accepts the closed range, including 0 and 1, unlike the calibration ratio
		// below, which excludes both ends.
		if (confidence < 0.0 || confidence > 1.0) {
			ErrorReporter.fail("Parameter -co [--confidence] must be in the range [0,1]");
		}
		if (optimization == null) {
			ErrorReporter.failWithUsage("Parameter -opt [--optimization] must be given", null);
		}
		// The RMSE restriction keys on svmType 1 or 3, not on cpType.
		if (svmType == 1 || svmType == 3) {
			if (optimization == OptimizationType.OPTIMIZE_RMSE) {
				ErrorReporter
				.fail("Parameter -opt [--optimization] cannot be 'rmse' when running in classification mode");
			}
		}
		if (calibrationRatio >= 1 || calibrationRatio <= 0) {
			ErrorReporter.fail("Parameter -cr [--calibration-ratio] must be in the range (0,1)");
		}
		// Every beta value must be non-negative, and zero is allowed.
		if (betaValues != null) {
			for (final double value : betaValues) {
				if (value < 0) {
					ErrorReporter
					.fail("Parameter --beta-values must be equal to or greater than 0");
				}
			}
		}
		// Parent folders are created up front so that the FileWriter in tuneAcp can open the file;
		// a bare file name has a null parent and needs nothing.
		if (outputFile != null) {
			File folder = outputFile.getParentFile();
			if (folder != null && !folder.exists()) {
				try {
					FileUtils.forceMkdir(folder);
				} catch (IOException e) {
					ErrorReporter.failWithUsage("Could not create parent folders to outputfile: "
							+ e.getMessage(), null);
				}
			}
		}
		// In verbose mode, GridSearch messages go to standard output at DEBUG level with a pattern
		// that prints only the message text.
		if (verbose) {
			// output log
			final ch.qos.logback.classic.Logger gridLog = (ch.qos.logback.classic.Logger) LoggerFactory
					.getLogger(GridSearch.class);
			gridLog.setLevel(Level.DEBUG);
			logAppender = LoggerUtils.addAppender(gridLog, System.out, "%m%n");
		}
		try {
			if (cpType == 1 || cpType == 3) {
				logger.debug("Running tune in classification mode");
				tuneAcp(createClassificationACP());
			} else if (cpType == 2 || cpType == 4) {
				logger.debug("Running tune in regression mode");
				tuneAcp(createRegressionACP());
			} else {
				ErrorReporter.failWithUsage("-c [--cptype] not valid: " + cpType, null);
			}
		} catch (final CPSignException cpse) {
			restoreLogging();
			handleFailure();
		} catch (final Exception e) {
			restoreLogging();
			throw e;
		}
		restoreLogging();
	}

	/**
	 * Resets the level to INFO rather than to whatever level was set before, and removes the
	 * appender only if one was attached.
	 */
	private static void restoreLogging() {
		final ch.qos.logback.classic.Logger gridLog = (ch.qos.logback.classic.Logger) LoggerFactory
				.getLogger(GridSearch.class);
		gridLog.setLevel(Level.INFO);
		if (logAppender != null) {
			LoggerUtils.removeAppender(gridLog, logAppender);
		}
	}

	private static void tuneAcp(final SignaturesACP sigAcp) throws IllegalArgumentException,
	IllegalAccessException {
		// The writer stays null when no output file is set, and the grid search is handed that
		// null.
		Writer writer = null;
		if (outputFile != null) {
			try {
				writer = new BufferedWriter(new FileWriter(outputFile));
			} catch (final IOException ioe) {
				ErrorReporter.failWithUsage("Could not write output file " + outputFile, null);
			}
		}
		logger.info("\nReading train file and performing signature generation..");
		startProgress();
		try {
			if (labels != null) {
				sigAcp.fromChemFile(trainFile, propertyName, labels);
			} else {
				sigAcp.fromChemFile(trainFile, propertyName);
			}
		} catch (final IllegalArgumentException | IOException e) {
			logger.debug("Exception in acpTune", e);
			ErrorReporter.fail(e.getMessage());
		} catch (final Exception e) {
			/* Could not parse as ChemFile */
			logger.debug("Error parsing as ChemFile", e);
			ErrorReporter
			.fail("Parameter -t [--trainfile] not in SMILES or SDF format, or parameter -rn [--response-name] not correctly set");
		}

		stopProgress();
		// The grid search takes the fold count, model count, calibration ratio, confidence and
		// tolerance validated in runTune.
		final GridSearch grid = new GridSearch(cvFolds, nrModels, calibrationRatio,
				confidence, tolerance);
		grid.setWriter(writer);
		// Each range triple gives the start, step and end, and intValue truncates them; for
		// example, a start of 1.5 becomes 1.
		if (costRange != null) {
			grid.setC_START(costRange.getValue0().intValue());
			grid.setC_STEP(costRange.getValue1().intValue());
			grid.setC_END(costRange.getValue2().intValue());
		}
		if (gammaRange != null) {
			grid.setGamma_START(gammaRange.getValue0().intValue());
			grid.setGamma_STEP(gammaRange.getValue1().intValue());
			grid.setGamma_END(gammaRange.getValue2().intValue());
		}
		if (AppResources.betaValues != null) {
			grid.setBetaValues(AppResources.betaValues);
		}
		GridSearchResult result = null;
		logger.info("\nRunning tune cross validations..");
		startProgress();
		try {
			// The search is chosen by the runtime type of the signatures model.
			if (sigAcp instanceof SignaturesACPClassification) {
				result = grid.gridsearchClassification((SignaturesACPClassification) sigAcp,
						optimization);
			}
			else if (sigAcp instanceof SignaturesACPRegression) {
				result = grid.gridsearchRegression((SignaturesACPRegression) sigAcp,
						optimization);
			}
			else {
				logger.debug("In the gridSearch - signacp is of class: "+sigAcp.getClass());
				throw new IllegalArgumentException("signacp can only be a SignaturesACPClassification or SignaturesACPRegression");
			}
		} catch (final Exception ae) {
			ErrorReporter.failWithUsage(ae.getMessage(), null);
		}
		logger.info("Finished");
		stopProgress();

		// Gamma is printed only for svmType 2, and Beta only when the nonconformity measure is
		// log-normalized and beta values were given.
		final StringBuilder output = new StringBuilder();
		output.append("\nOptimal SVM parameters found by tune using ");
		if (optimization == OptimizationType.OPTIMIZE_EFFICIENCY) {
			output.append("Efficiency");
		} else if (optimization == OptimizationType.OPTIMIZE_RMSE) {
			output.append("RMSE");
		}
		output.append(" as optimization criteria:\n");
		output.append("   Cost:  " + result.getOptimalC() + "\n");
		if (svmType == 2) {
			output.append("   Gamma: " + result.getOptimalGamma() + "\n");
		}
		if (nonconfMeasure instanceof LogNormalizedNonconfMeasureRegression) {
			if (betaValues != null) {
				output.append("   Beta:  " + result.getOptimalBeta() + "\n");
			}
		}
		logger.info(output.toString());

		// The same summary is written to the file and the writer closed; a write failure is only
		// logged and does not stop the command.
		if (writer != null) {
			try {
				writer.write(output.toString());
				writer.close();
			} catch (final IOException ioe) {
				logger.error("Could not finish writing the output file " + outputFile);
			}
		}
	}


}

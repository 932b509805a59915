/*
 * Runs the train command on the shared cpType option from AppResources: values 1 and 3 build a
 * classification signatures model and 2 and 4 a regression one, and all four go through trainAcp
 * with the CCP flag set for 3 and 4. Any other value takes the TCP classification path inline.
 * Each path validates the inherited options and calls onParametersValidated. It then either joins
 * a precomputed model bundle or generates signatures from a chemical train file, configures the
 * underlying model, sets its ID, name and version, and writes it as a bundle, with encryption when
 * the license allows it.
 */
package com.rennevik.modeling.app.cli2;

import com.rennevik.modeling.ISaveableModel;
import com.rennevik.modeling.cheminf.SignaturesACP;
import com.rennevik.modeling.cheminf.SignaturesTCPClassification;
import com.rennevik.modeling.encryption.IEncryptionSpec;
import com.rennevik.modeling.icp.IICPSVMModel;
import com.rennevik.modeling.io.bndTools.BNDLoader;
import com.rennevik.modeling.io.bndTools.ModelBundleWriter;
import com.rennevik.modeling.io.bndTools.PrecomputedModel;
import com.rennevik.modeling.nonconf.INonconfMeasureClassification;
import com.rennevik.modeling.nonconf.INonconfMeasureRegression;
import com.rennevik.modeling.tcp.TCPLibLinearModel;
import com.rennevik.modeling.tcp.TCPModel;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrainCommand extends AppResources {

	private final static Logger logger = LoggerFactory.getLogger(TrainCommand.class);

	protected static void runTrain() throws Exception {
		if (cpType == 1) {
			logger.debug("running train in classification acp mode");
			trainAcp(createClassificationACP(), false);
		} else if (cpType == 3) {
			logger.debug("running train in classification ccp mode");
			trainAcp(createClassificationACP(), true);
		} else if (cpType == 2) {
			logger.debug("running train in regression acp mode");
			trainAcp(createRegressionACP(), false);
		} else if (cpType == 4) {
			logger.debug("running train in regression ccp mode");
			trainAcp(createRegressionACP(), true);
		} else {
			logger.debug("running train in classification tcp mode");
			// The license check comes before any argument checks, so an unlicensed run is reported
			// as such even when its arguments are also wrong.
			if (!licenseCheck.hasStandardOrProLicense()) {
				ErrorReporter.fail("Need a Standard or PRO License to run train");
			}
			// This check and the next one together require exactly one of the train file and the
			// model file.
			if (trainFile == null && modelFile == null) {
				ErrorReporter.fail("Parameter -t [--trainfile] or -m [--modelfile] must be given");
			}
			if (trainFile != null && modelFile != null) {
				ErrorReporter.fail("Parameter -t [--trainfile] and -m [--modelfile] cannot be given together");
			}
			// Labels are required only when cpType is 5 and a train file is read; a model-file run
			// skips this check.
			if (trainFile != null && cpType == 5 && labels == null) {
				ErrorReporter.fail("Missing parameter -l [--labels]");
			}
			onParametersValidated();
			// The TCP wrapper is built on a TCPLibLinearModel, with the minHeight and maxHeight
			// options passed through for signature generation.
			final SignaturesTCPClassification signTcpClass = new SignaturesTCPClassification(
					new TCPLibLinearModel(), minHeight, maxHeight);

			/* if provided - read a precomputed model file */
			if (modelFile != null) {
				// The spec stays null when the license cannot encrypt, so the loader receives no
				// encryption spec.
				IEncryptionSpec encryptionSpec = null;
				if (licenseCheck.canEncrypt()) {
					encryptionSpec = licenseCheck.getEncryptionSpec();
				}
				try {
					logger.info("\nLoading precomputed model..");
					startProgress();
					ISaveableModel model = BNDLoader.loadModel(modelFile, encryptionSpec);
					// Only a PrecomputedModel can be joined; any other saved model type loaded
					// from the file is rejected here.
					if (!(model instanceof PrecomputedModel)) {
						ErrorReporter.fail("Parameter -m [--model] is not a precomputed model");
					}
					signTcpClass.join(model);
					// A join can complete and still leave the dataset empty, so the data is
					// checked after the join rather than relying on the join itself.
					if (signTcpClass.getProblem().getDataset().isEmpty()) {
						ErrorReporter.fail("No precomputed model could be loaded");
					}
					stopProgress();
				} catch (final IllegalArgumentException e) {
					logger.debug("Exception loading assumed precomputed data", e);
					ErrorReporter.fail(e.getMessage());
				}
				// The reported record count is the size of the response vector in the signatures
				// problem.
				logger.info("Finished loading precomputed model with " + 
						signTcpClass.getSignaturesProblem().getY().size() + " records");

				/* Read the provided file */
			} else if (trainFile != null) {
				logger.info("\nReading train file and performing signature generation..");
				try {
					startProgress();
					// Unlike trainAcp, this path always calls the labels overload, even when
					// labels is null for a cpType other than 5.
					signTcpClass.fromChemFile(trainFile, propertyName, labels);
					stopProgress();
				} catch (final IllegalArgumentException | IOException | IllegalAccessException e) {
					logger.debug("Exception in tcpTrain", e);
					ErrorReporter.fail(e.getMessage());
				} catch (final Exception e) {
					/* Could not parse as ChemFile */
					logger.debug("Error parsing as ChemFile", e);
					ErrorReporter
					.fail("Parameter -t [--trainfile] not in SMILES, JSON or SDF format, or wrong response property label");
				}
			} else {
				ErrorReporter.fail("Parameter -t [--trainfile] or -m [--modelfile] must be given");
			}
			// No training call is made on this path; the model implementation is only configured
			// with the shared options and then saved with the loaded data.
			final TCPModel model = (TCPModel)signTcpClass.getModelImpl();

			configureTCPModel(model);

			// The metadata is set just before writing so that the bundle carries the command-line
			// ID, name and version.
			signTcpClass.setModelID(modelID);
			signTcpClass.setModelName(modelName);
			signTcpClass.setModelVersion(modelVersion);
			logger.info("\nSaving model to file..");
			startProgress();
			try {
				IEncryptionSpec encryptionSpec = null;
				if (licenseCheck.canEncrypt()) {
					encryptionSpec = licenseCheck.getEncryptionSpec();
				}
				// A temporary bundle writer produces the bundle at modelOutputFile, with the
				// permanent and withSources options passed through.
				ModelBundleWriter mdlBndlWriter = ModelBundleWriter.createTemporary();
				mdlBndlWriter.writeCheminfBundle(signTcpClass, modelOutputFile, permanent, withSources,
						encryptionSpec);
			} catch (final Exception e) {
				logger.debug("Exception while generatingOSGi for ACP", e);
				ErrorReporter.fail("Problem when generating OSGi plugin: " + e.getMessage());
			}
			stopProgress();
			logger.info("");
		}
	}

	/**
	 * Validates the options for ACP or CCP mode, loads the data, trains the given signatures
	 * model, optionally computes percentiles and saves the bundle. The ccp flag chooses trainCCP
	 * over trainACP.
	 */
	private static void trainAcp(final SignaturesACP sigAcp, final boolean ccp)
			throws Exception {
		if (!licenseCheck.hasStandardOrProLicense()) {
			ErrorReporter.fail("Need a Standard or PRO License to run train");
		}
		if (trainFile == null && modelFile == null) {
			ErrorReporter.fail("Parameter -t [--trainfile] or -m [--modelfile] must be given");
		}
		if (trainFile != null && modelFile != null) {
			ErrorReporter.fail("Parameter -t [--trainfile] and -m [--modelfile] cannot be given together");
		}
		// ACP mode needs at least one model and CCP mode at least two; for example, nrModels 1
		// with cpType 3 is rejected.
		if (cpType == 2 || cpType == 1) {
			if (nrModels <= 0) {
				ErrorReporter.fail("Parameter -nr [--nr-models] must be at least 1 in ACP mode");
			}
		}
		if (cpType == 4 || cpType == 3) {
			if (nrModels < 2) {
				ErrorReporter.fail("Parameter -nr [--nr-models] must be at least 2 in CCP mode");
			}
		}
		// The ratio must lie strictly between 0 and 1, and this is enforced even in CCP mode,
		// where trainCCP is never given it.
		if (calibrationRatio >= 1 || calibrationRatio <= 0) {
			ErrorReporter.fail("Parameter -cr [--calibration-ratio] must be in the range (0,1)");
		}
		// Regression modes reject class labels here and classification-specific measures below,
		// and the classification checks further down mirror these.
		if (cpType == 4 || cpType == 2) {
			if (labels != null) {
				ErrorReporter.fail("Parameter -l [--labels] cannot be given in regression mode");
			}
		}
		if (cpType == 4 || cpType == 2) {
			if (nonconfMeasure instanceof INonconfMeasureClassification) {
				ErrorReporter.fail("Parameter --nonconf-measure is a classification-specific measure");
			}
		}
		// Labels are demanded for classification only when reading a train file; a precomputed
		// model is joined without them.
		if (trainFile != null) {
			if (cpType == 3 || cpType == 1) {
				if (labels == null) {
					ErrorReporter.fail("Missing parameter -l [--labels]");
				}
			}
		}
		if (cpType == 3 || cpType == 1) {
			if (nonconfMeasure instanceof INonconfMeasureRegression) {
				ErrorReporter.fail("Parameter --nonconf-measure is a regression-specific measure");
			}
		}
		onParametersValidated();
		if (modelFile != null) {
			IEncryptionSpec encryptionSpec = null;
			if (licenseCheck.canEncrypt()) {
				encryptionSpec = licenseCheck.getEncryptionSpec();
			}
			try {
				logger.info("\nLoading precomputed model..");
				startProgress();
				final ISaveableModel model = BNDLoader.loadModel(modelFile, encryptionSpec);
				if (!(model instanceof PrecomputedModel)) {
					ErrorReporter.fail("Parameter -m [--model] is not a precomputed model");
				}
				sigAcp.join(model);
				if (sigAcp.getProblem().getDataset().isEmpty()) {
					ErrorReporter.fail("No precomputed model could be loaded");
				}
				stopProgress();
			} catch (final IllegalArgumentException e) {
				logger.debug("Exception loading assumed precomputed data", e);
				// A load failure here is reported with failWithUsage, whereas the TCP path uses
				// plain fail for the same case.
				ErrorReporter.failWithUsage(e.getMessage(), null);
			}
			logger.info("Finished loading precomputed model with " + 
					sigAcp.getSignaturesProblem().getY().size() + " records");

			/* Read the provided file */
		} else if (trainFile != null) {
			logger.info("\nReading train file and performing signature generation..");
			try {
				startProgress();
				// Regression modes always reach the two-argument overload, because the earlier
				// check guarantees labels is null for cpType 2 and 4.
				if (labels != null) {
					sigAcp.fromChemFile(trainFile, propertyName, labels);
				} else {
					sigAcp.fromChemFile(trainFile, propertyName);
				}
				stopProgress();
			} catch (final IllegalArgumentException | IOException | IllegalAccessException e) {
				logger.debug("Exception in acpTrain", e);
				ErrorReporter.fail(e.getMessage());
			} catch (final Exception e) {
				/* Could not parse as ChemFile */
				logger.debug("Error parsing as ChemFile", e);
				ErrorReporter.fail("Parameter -t [--trainfile] not in SMILES or SDF format, or wrong response property label");
			}
		} else {
			ErrorReporter.fail("Parameter -t [--trainfile] or -m [--modelfile] must be given");
		}

		// The inner ICP implementation is configured after the data is loaded and before training,
		// so the configured options are in place when trainACP or trainCCP runs.
		final IICPSVMModel model = (IICPSVMModel)sigAcp.getModelImpl().getICPImplementation();
		configureICPModel(model);

		logger.info("");
		// modeType only labels the debug message if training throws.
		String modeType = "ACP";
		startProgress();
		try {
			if (ccp) {
				modeType = "CCP";
				// CCP training receives only the model count, while ACP training also gets the
				// calibration ratio validated above.
				sigAcp.trainCCP(nrModels);
			} else {
				sigAcp.trainACP(calibrationRatio, nrModels);
			}
		} catch (final java.lang.IllegalArgumentException | java.lang.IllegalAccessException ae) {
			logger.debug("Exception running train" + modeType, ae);
			ErrorReporter.fail(ae.getMessage());
		}
		stopProgress();

		// Percentiles are computed from the train file only, so they are skipped for model-file
		// runs and whenever percentiles is 0 or negative.
		if (trainFile != null && percentiles > 0) {
			logger.info("\nComputing percentiles..");
			startProgress();
			sigAcp.computePercentiles(trainFile, percentiles);
			logger.info("Finished");
			stopProgress();
		}

		sigAcp.setModelID(modelID);
		sigAcp.setModelName(modelName);
		sigAcp.setModelVersion(modelVersion);
		logger.info("\nSaving model to file..");
		startProgress();
		try {
			IEncryptionSpec encryptionSpec = null;
			if (licenseCheck.canEncrypt()) {
				encryptionSpec = licenseCheck.getEncryptionSpec();
			}
			// Saving follows the same route as the TCP path: an optional encryption spec, then a
			// temporary bundle writer with the permanent and withSources options.
			ModelBundleWriter mdlBndlWriter = ModelBundleWriter.createTemporary();
			mdlBndlWriter.writeCheminfBundle(sigAcp, modelOutputFile, permanent, withSources,
					encryptionSpec);
		}catch (final Exception e) {
			logger.debug("Exception while generatingOSGi for ACP", e);
			ErrorReporter.fail("Problem when generating OSGi plugin: " + e.getMessage());
		}
		stopProgress();
		logger.info("");
	}

}

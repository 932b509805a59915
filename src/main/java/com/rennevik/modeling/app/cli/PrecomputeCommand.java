/*
 * Builds a precomputed signatures data set from command-line settings and saves it as a model
 * bundle. It first checks the licence, the train file, the optional proper-train and calibration
 * files, and whether labels fit the cpType. It then takes either a new SignaturesProblem or one
 * reused from a previously saved model, after checking that heights and generator match. The train
 * file, then the modelling-exclusive file, then the calibration-exclusive file are read into that
 * single problem. The result is wrapped in a labelled or regression precomputed model and written
 * with the licence's encryption spec; startTimer/stopTimer pairs bracket each phase.
 */
package com.rennevik.modeling.app.cli;

import com.rennevik.modeling.OSGiSaveableModel;
import com.rennevik.modeling.app.ExitCode;
import com.rennevik.modeling.app.output.ErrorReporter;
import com.rennevik.modeling.cheminf.SignaturesPredictor;
import com.rennevik.modeling.cheminf.SignaturesProblem;
import com.rennevik.modeling.commons.FileUtils2;
import com.rennevik.modeling.data.Problem;
import com.rennevik.modeling.encryption.EncryptionSpecification;
import com.rennevik.modeling.io.bndTools.BNDLoader;
import com.rennevik.modeling.io.bndTools.BundleWriter;
import com.rennevik.modeling.io.bndTools.LabeledPrecomputedModel;
import com.rennevik.modeling.io.bndTools.PrecomputedRegressionModel;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrecomputeCommand extends CliSettings {

	
	private static final Logger logger = LoggerFactory.getLogger(PrecomputeCommand.class);
	

	protected static void run() throws Exception {
		
		
		// Precompute is refused unless the licence is Standard or PRO, and this is checked before
		// any argument.
		if (!license.isStandardOrPro()) {
			ErrorReporter.printAndExit("Need a Standard or PRO License to run precompute", 
					ExitCode.MISSING_PERMISSIONS);
			
		}


		if (trainUri == null)
			ErrorReporter.printAndExit("Missing parameter -t [--trainfile]", 
					ExitCode.FAULTY_ARGS);
		
		// modelCacheUri holds the proper-train file (-pt) and outputUri holds the calibration file
		// (-ct); both are checked for readability before any signatures are generated.
		if (modelCacheUri != null && !FileUtils2.canRead(modelCacheUri))
			ErrorReporter.printAndExit("Parameter -pt could not successfully be read", 
					ExitCode.FAULTY_ARGS);
			
		if (outputUri != null && !FileUtils2.canRead(outputUri))
			ErrorReporter.printAndExit("Parameter -ct could not successfully be read", 
					ExitCode.FAULTY_ARGS);
			
		
		// cpType 1, 3 and 5 are the labelled modes and require labels with at least two entries,
		// while 2, 4 and 6 reject labels; for example, cpType 3 with labels [A] fails the length
		// check.
		if ((cpType == 1 || cpType == 3 || cpType == 5) &&
				labels == null)
			ErrorReporter.printAndExit("Missing parameter -l [--labels]", 
					ExitCode.FAULTY_ARGS);
		
		if ((labels != null && labels.size() < 2))
			ErrorReporter.printAndExit("Parameter -l [--labels] must be at least of length 2", 
					ExitCode.FAULTY_ARGS);
		
		if ((cpType == 2 || cpType == 4 || cpType == 6) && 
				labels != null)
			ErrorReporter.printAndExit("Parameter -l [--labels] cannot be given in regression mode", 
					ExitCode.FAULTY_ARGS);
		
		setupOutputModel();
		
		// encSpec stays null when the licence has no encryption support; the same value is used to
		// load a previous model and to write the new bundle.
		EncryptionSpecification encSpec = null;
		if (license.supportsEncryption()){
			encSpec = license.getEncryptionSpec();
		}
		
		
		// Set up the signature Problem we need to fill:
		SignaturesProblem sProb = new SignaturesProblem(signMinHeight, signMaxHeight);
		if (signaturesGenerator != null){
			sProb.setSignaturesGenerator(signaturesGenerator);
		}
		
		
		// When a previous model is given, its SignaturesProblem is reused so the new records are
		// generated with the same settings.
		if (modelFileIn != null){
			
			startTimer();
			if (!FileUtils2.canRead(modelFileIn))
				ErrorReporter.printAndExit("Parameter -m [--modelfile] could not be read", 
						ExitCode.FAULTY_ARGS);
			
			
			
			OSGiSaveableModel prevModel = null;
			try {
				logger.info("\nLoading previously generated signatures..");
				prevModel = BNDLoader.loadModel(modelFileIn, encSpec);
			} catch (Exception e) {
				logger.debug("Problem loading existing model", e);
				ErrorReporter.printAndExit("Parameter -m [--modelfile] could not be loaded, Reason: " +
						e.getMessage(), 
						ExitCode.FAULTY_ARGS);
			}
			
			SignaturesProblem oldProblem = null;
			// LabeledPrecomputedModel is assigned to a PrecomputedRegressionModel below, so this
			// branch also accepts labelled precomputed models.
			if ( prevModel instanceof PrecomputedRegressionModel){
				oldProblem = ((PrecomputedRegressionModel)prevModel).getProblem();
				
			} else if (prevModel instanceof SignaturesPredictor){
				oldProblem = ((SignaturesPredictor)prevModel).getSignaturesProblem();
				
			} else {
				ErrorReporter.printAndExit("Parameter -m [--modelfile] was neither a precomputed problem or a Signatures Predictor", 
						ExitCode.FAULTY_ARGS);
			}
			
			/* 
			 * We must now make certain that the given parameters match the ones
			 * in the previous model.
			 */
			if (oldProblem.getStartHeight() != signMinHeight){
				ErrorReporter.printAndExit("Parameter -hs [--height-start] does not match start height of the model specified to flag -m [--modelfile]", 
						ExitCode.FAULTY_ARGS);
			}
			
			// The start and end heights must both equal the requested ones; for example, a model
			// built with heights 1..3 is rejected when -he 4 is given.
			if (oldProblem.getEndHeight() != signMaxHeight){
				ErrorReporter.printAndExit("Parameter -he [--height-end] does not match end height of the model specified to flag -m [--modelfile]", 
						ExitCode.FAULTY_ARGS);
			}
			// The generator is compared by class only, and only when -sg was given; otherwise the
			// reused problem keeps its own generator.
			if (signaturesGenerator != null && !oldProblem.getSignaturesGenerator().getClass()
					.equals(signaturesGenerator.getClass())){
				ErrorReporter.printAndExit("Parameter -sg [--signatures-generator] does not match the generator used in the model specified to flag -m [--modelfile]", 
						ExitCode.FAULTY_ARGS);
			}
			
			// Ok, all checks done, replace the signature problem
			sProb = oldProblem;
			// Remove the old data
			sProb.setProblem(new Problem());
			
			// sProb now carries the old heights and generator with an empty Problem, so only the
			// files read below supply records.
			logger.info("Successfully loaded signatures");
			stopTimer();
			
		} // End loading previous signatures and dataset
		
		
		
		
		/*
		 * We can now generate the new signatures
		 */
		startTimer();
		// The train file is read without a record type, and the labelled overload is used whenever
		// labels were given.
		try {
			
			logger.debug("Trying to parse trainfile");

			logger.info("\nReading precompute file and performing signature generation..");
			
			if (labels != null){
				sProb.fromChemFile(
						 trainUri, property, labels);
			} else {
				sProb.fromChemFile(
						 trainUri, property);
			}
			
		} catch (IllegalArgumentException | IOException e) {

			// For IllegalArgumentException and IOException the exception's own message is shown;
			// any other exception is reported as a wrong file format.
			logger.debug("IllegalArgumentException/IOException when loading problem from ChemFile", e);
			ErrorReporter.printAndExit(e.getMessage(), 
					ExitCode.FAULTY_ARGS);
			
		} catch (Exception e) {

			logger.debug("Exception trying to load problem from ChemFile", e);
			ErrorReporter.printAndExit("Parameter -t [--trainfile] was not in SDF or SMILES format", 
					ExitCode.FAULTY_ARGS);
			
		}
		
		stopTimer();
		
		/*
		 * Load proper-training problem
		 */

		
		if (modelCacheUri != null){
			
			// Proper-train records are added to the same sProb after the training records and are
			// tagged MODELING_EXCLUSIVE.
			startTimer();
			try {
				
				logger.debug("Trying to parse proper-trainfile");

				logger.info("\nReading proper-train file and performing signature generation..");
				
				if (labels != null){
					sProb.fromChemFile(
							 modelCacheUri, property, labels, Problem.RecordType.MODELING_EXCLUSIVE);
				} else {
					sProb.fromChemFile(
							 modelCacheUri, property, Problem.RecordType.MODELING_EXCLUSIVE);
				}
				
			} catch (IllegalArgumentException | IOException e) {

				logger.debug("IllegalArgumentException/IOException when loading problem from ChemFile", e);
				ErrorReporter.printAndExit(e.getMessage(), 
						ExitCode.FAULTY_ARGS);
				
			} catch (Exception e) {

				logger.debug("Exception trying to load problem from ChemFile", e);
				ErrorReporter.printAndExit("Parameter -pt [--proper-trainfile] was not in SDF or SMILES format", 
						ExitCode.FAULTY_ARGS);
				
			}
			
			stopTimer();

		}
		
		/*
		 * Load calibration problem
		 */
		if (outputUri != null){
			
			// Calibration records are tagged CALIBRATION_EXCLUSIVE and added after the training
			// and proper-train records.
			startTimer();
			try {
				
				logger.debug("Trying to parse calibration-trainfile");
				logger.info("\nReading calibration-train file and performing signature generation..");

				if (labels != null){
					sProb.fromChemFile(
							 outputUri, property, labels, Problem.RecordType.CALIBRATION_EXCLUSIVE);
				} else {
					sProb.fromChemFile(
							 outputUri, property, Problem.RecordType.CALIBRATION_EXCLUSIVE);
				}
				
			} catch (IllegalArgumentException | IOException e) {

				logger.debug("IllegalArgumentException/IOException when loading problem from ChemFile", e);
				ErrorReporter.printAndExit(e.getMessage(), 
						ExitCode.FAULTY_ARGS);
				
			} catch (Exception e) {

				logger.debug("Exception trying to load problem from ChemFile", e);
				ErrorReporter.printAndExit("Parameter -ct [--calibration-trainfile] was not in SDF or SMILES format", 
						ExitCode.FAULTY_ARGS);
				
			}
			
			stopTimer();

		}

				
		// precompute complete, create the model for saving
		
		startTimer();
		
		PrecomputedRegressionModel model = null;
		// The labelled types match the validation above, so labels is non-null in this branch.
		if (cpType == 1 || cpType == 3 || cpType == 5){

			model = new LabeledPrecomputedModel(
					sProb, modelName, modelVersion, modelCategory, labels);
		} else {

			model = new PrecomputedRegressionModel(
					sProb, modelName, modelVersion, modelCategory);
		}
		
		logger.info("\nSaving model to file..");

		// The bundle goes to modelFileOut; compress and encrypt are passed as flags together with
		// encSpec, which may be null.
		BundleWriter.createTemporary().
			writeProblemBundle(model, modelFileOut, compress, encrypt, encSpec);
		stopTimer();
		
		
		logger.info("");
		
	}
	


	
}

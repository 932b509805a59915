/*
 * Predicts molecules with a conformal signatures predictor and writes the results, optionally as
 * per-molecule PNG images. run checks the settings and either builds a TCP predictor (trained and
 * given percentiles when needed) or loads an existing one. It then starts the output writer and,
 * in depiction mode, resolves the image directory and base name and builds the depictor.
 * predictMolecules feeds a SMILES string and/or each molecule of the predict file to
 * predictMolecule, which dispatches on the predictor type, fills a ResultsHandler, writes it, and
 * calls the image writers. The static fields depictor, inchiFactory, imageBaseName, imageDirectory
 * and imageCounter are set in run and read per molecule, so that setup must finish before
 * predictMolecules is called.
 */
package com.rennevik.modeling.app.cli;

import com.rennevik.chem.io.out.MoleculeFigure;
import com.rennevik.chem.io.out.MoleculeFigure.GradientFigureBuilder;
import com.rennevik.chem.io.out.MoleculeFigure.SignificantSignatureFigureBuilder;
import com.rennevik.chem.io.out.MoleculeGradientDepictor;
import com.rennevik.chem.io.out.MoleculeImageDepictor;
import com.rennevik.chem.io.out.MoleculeSignificantSignatureDepictor;
import com.rennevik.chem.io.out.fields.ColorGradientField;
import com.rennevik.chem.io.out.fields.PValuesField;
import com.rennevik.util.Statistics;
import com.rennevik.modeling.app.output.ErrorReporter;
import com.rennevik.modeling.app.output.ResultsHandler;
import com.rennevik.modeling.app.ExitCode;
import com.rennevik.modeling.cheminf.SignaturesCPClassification;
import com.rennevik.modeling.cheminf.SignaturesCPRegression;
import com.rennevik.modeling.cheminf.SignaturesPredictor;
import com.rennevik.modeling.cheminf.SignificantSignature;
import com.rennevik.modeling.commons.FileUtils2;
import com.rennevik.modeling.io.chemreader.ChemFileParserUtils;
import com.rennevik.modeling.io.chemreader.MolReaderFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.inchi.InChIGenerator;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PredictCommand extends CliSettings {

	
	private static final Logger logger = LoggerFactory.getLogger(PredictCommand.class);

	/**
	 * Set only in depiction mode; its concrete class depends on colorSignificantSignatureOnly, and
	 * the image writers cast it back to that class.
	 */
	private static MoleculeImageDepictor depictor;
	/**
	 * Created only when printInChI is set, and read only under the same flag in predictMolecule.
	 */
	private static InChIGeneratorFactory inchiFactory;
	
	// Image output settings
	private static String imageBaseName = "image";
	/**
	 * Incremented after every image attempt, whether it succeeds or fails, so untitled molecules
	 * get distinct counter-based names.
	 */
	private static int imageCounter = 0;
	/**
	 * Null stands for the current directory, because new File(null, name) gives a relative path.
	 */
	private static File imageDirectory;

	
	protected static void run() throws Exception {
		
		
		// Standard InChI flag
		if (printInChI){
			// The InChI factory is created before any other check, so a failure here stops the run
			// before the predictor is loaded.
			try {
				inchiFactory = InChIGeneratorFactory.getInstance();
			} catch (Exception e1) {
				logger.debug("Could not instantiate the InChIGeneratorFactory", e1);
				ErrorReporter.printAndExit("InChI cannot be generated, please contact Genetta Soft or " +
						"run without this command", 
						ExitCode.PROGRAM_ERROR);
			}
		}
		
		if (!license.isValid()){
			ErrorReporter.printAndExit("License not valid", 
					ExitCode.MISSING_PERMISSIONS);
		}
		
		/* We need either a smiles molecule, direct input, or a -p [--predictfile]
		 */
		if (smiles == null && predictUri == null){
			ErrorReporter.printAndExit("No molecule(s) to predict - " +
					"Parameter -sm [--smiles] and/or -p [--predictfile] must be given", 
					ExitCode.FAULTY_ARGS);
		}
		
		// Compressed output without an output file, that is to standard output, is rejected unless
		// dryRun is set.
		if (outputFile == null && compress && !dryRun){
			ErrorReporter.printAndExit("When predicting to a file, --compress must be used together with --silent " +
					"(output can then be piped to file)", 
					ExitCode.FAULTY_ARGS);
		}
		
		// Giving an image file turns on significant-signature prediction, because the images are
		// coloured from its atom values.
		if (imageFile != null){
			predictSignificantSignature = true;
		}
		
		// Each confidence must lie in [0,1]; for example, 0.8 passes but 80 is rejected.
		if (confidences != null && !confidences.isEmpty()){
			// Check supplied confidence range
			for (Double conf : confidences){
				if (conf < 0 || conf > 1){
					ErrorReporter.printAndExit("Parameter -co [--confidences] must be in the range [0,1] for all values, got confidences: " 
							+ confidences, 
							ExitCode.FAULTY_ARGS);
				}
			}
		} 
		
		/*
		 * Regular setup of the predictor starts here
		 */
		SignaturesPredictor sp = null;
		
		startTimer();
		// cpType 5 builds a TCP predictor. Percentiles are computed only when a train file is
		// given, significant signatures or gradient depiction are needed, and percentiles is above
		// zero; train() runs before computePercentiles.
		if (cpType == 5){
			
			// Create the TCP predictor using convenience method
			sp = createTcpPredictor();

			/*
			 * Here we must compute the percentiles if needed 
			 */
			if (trainUri != null && 
					(
							predictSignificantSignature ||
							(depictMode && !colorSignificantSignatureOnly)
					)
				){
				
				if (trainUri != null && percentiles > 0){
					logger.info("\nComputing percentiles..");
					startTimer();
					sp.train();
					sp.computePercentiles(trainUri, percentiles);
					logger.info("Finished");
					stopTimer();
				}
			} // End computing percentiles

		
		} else if (cpType == 2 || cpType == 4){
			// Types 2 and 4 load a predictor with false and types 1 and 3 with true; any other
			// value, including 6, is rejected.
			sp = loadPredictor(false);

		} else if (cpType == 1 || cpType == 3){

			sp = loadPredictor(true);

		} else {
			
			ErrorReporter.printAndExit("Parameter -c [--cptype] not valid: " +
					cpType, 
					ExitCode.FAULTY_ARGS);
		}
		
		stopTimer();

		// At this point we have either loaded or trained the predictor.
		
		// Init the output system
		initOutputter();


		if (depictMode){
			
			// Check depiction ready
			
			if (imageFile == null){
				ErrorReporter.printAndExit("Parameter -if [--image-file] must be given if -im [--images] flag is given", 
						ExitCode.FAULTY_ARGS);
			}
			
			// If we get here the flag -if must be a file or folder
			try {
				
				File tmp;
				// An empty path or a bare "." means the current directory. An existing directory
				// is used with the default base name. Any other path is treated as a file name if
				// it contains a dot, or otherwise as a directory to create.
				if ((tmp = imageFile) != null && 
						!tmp.equals(new File("")) && 
						! (tmp.getParentFile() == null && 
						tmp.getName().equals("."))){
					
					if 
					(tmp.exists() && tmp.isDirectory()){
						imageDirectory = tmp;
						logger.debug("Image output directory is '" + imageDirectory + 
								"' with base name '" + imageBaseName + "'");
					
					} else {
						
						// Check if file or folder, create the needed folders
						if (tmp.getName().contains(".")){
							// This is a user specified file
							logger.debug("User has set a specific file name: " +
									tmp.getName());
							// The base name is the file name up to its last dot; for example,
							// "out/mol.png" gives base "mol" in directory "out", so images are
							// named "mol-<title>.png" or "mol-0.png".
							imageBaseName = tmp.getName().substring(0, tmp.getName().lastIndexOf('.'));
							if (tmp.getParentFile() != null){
								if (!tmp.getParentFile().exists()){
									try {
										FileUtils.forceMkdir(tmp.getParentFile());
									} catch (IOException e) {
										logger.debug("Could not create the parent directories for image-folder", e);
										throw e;
									}
								}
							}
							
							// For a bare name such as "mol.png" the parent is null, so images go
							// to the current directory.
							imageDirectory = tmp.getParentFile();
						
						} else {
							logger.debug("User has not given a file name");
							try {
								FileUtils.forceMkdir(tmp);
								// A path without a dot is created as a directory, including any
								// missing parents, and stored as an absolute path.
								imageDirectory = new File(tmp.getAbsolutePath());
							} catch (IOException e) {
								logger.debug("Could not create the image folder", e);
								throw e;
							}
						}
						
						logger.debug("Image ouput directory is '" + imageDirectory + 
								"' with base name '" + imageBaseName + "'");
					}
				
				} else {
					imageDirectory = null;
					logger.debug("Image output directory is the current directory with base name '" + imageBaseName + "'");
				}
				
				
			} catch (IOException e){ 
				logger.debug("Could not set up the image output folder", e);
				ErrorReporter.printAndExit("could not setup the output image folder: " + imageFile, 
						ExitCode.FAULTY_ARGS);
			}
		
			// The significant-signature-only depictor colours with the single gradient colour at
			// value 1.0.
			if (colorSignificantSignatureOnly){
				depictor = new MoleculeSignificantSignatureDepictor(colorGradient.getColor(1.0));
				
			} else {
				
				depictor = new MoleculeGradientDepictor(colorGradient);
			}
			
			depictor.setDepictAtomNumbers(depictAtomNumbers);
			depictor.setAtomNumberColor(atomNumbersColor);
			depictor.setImageHeight(imageHeight);
			depictor.setImageWidth(imageWidth);
		
		} // End depict enabled
		
		/*
		 * If we get here it's ready for predictions
		 */
		
		logger.info("\nStarting to do predictions..");
		startTimer();
		predictMolecules(sp);
		stopTimer();
		
		// The writer is closed only after every molecule has been handled.
		resultsOutputter.close();
		
		logger.info("");
	}

	
	
	
	
	private static void predictMolecules(SignaturesPredictor sp) throws IllegalAccessException, FileNotFoundException, IOException{
		
		// Counts successful predictions across the SMILES input and the file; the SMILES molecule
		// gets index 0 and file molecules continue from the count.
		int molsDoneCurrent = 0;
		
		if (smiles != null){
			try {

				IAtomContainer cont = ChemFileParserUtils.parseSMILES(smiles);
				predictMolecule(sp, cont, 0);
				molsDoneCurrent++;
				
			} catch (CDKException e) {
				logger.debug("Got a CDKException predicting the --smiles molecule", e);
				logger.error("Problem when predicting the --smiles molecule");
				
			} catch (Exception e) {
				e.printStackTrace();
				logger.debug("Exception trying to predict SMILES, stacktrace: ", e);
				logger.error("Error predicting SMILES: " + e.getMessage());

			}
		}
		
		if (predictUri != null){
			
			
			// The molecule count comes from a separate stream read before iterating and is used
			// only in progress messages.
			int totalCount = 0;
			try {
				
				totalCount = 
						ChemFileParserUtils.countNumMolecules(FileUtils2.getInputStream(predictUri));
				
			} catch (IllegalArgumentException e){
				
				logger.debug("Could not parse the predictFile", e);
				ErrorReporter.printAndExit("Could not read from -p [--predictfile]", 
						ExitCode.FAULTY_ARGS);
				
			}
			
			
			// The progress interval grows with file size; for example, 50,000 molecules log every
			// 1,000 and 200,000 molecules log every 10,000.
			int msgInterval = 100;
			if (totalCount > 10000){
				msgInterval = 1000;
			}
			if (totalCount > 100000){
				msgInterval = 10000;
			}
			
		
			Iterator<IAtomContainer> it = MolReaderFactory.getIterator(predictUri);
			
			
			// Stays false unless at least one file molecule is predicted without a CDKException;
			// if it is false the run errors out even when the SMILES input succeeded.
			boolean atLeastOne = false;
			while (it.hasNext()){
				
				IAtomContainer cont = it.next();
				
				if (cont.getProperty(CDKConstants.REMARK) == null){
					cont.removeProperty(CDKConstants.REMARK);
				}
				
				try {
					
					predictMolecule(sp, cont, molsDoneCurrent);
					
					// Results are flushed after each molecule, so output appears as the file is
					// processed.
					resultsOutputter.flush();
					
					atLeastOne = true;
					molsDoneCurrent++;
					
					/* Only print to logger if not writing to sysout
					 * since then predictions and logger messages become mixed
					 */
					if (!resultsOutputter.isPrintingToSysOut()){
						// Progress is logged only when results are not going to standard output,
						// so log lines do not mix with predictions.
						if (molsDoneCurrent % msgInterval == 0){
							logger.info(" - Predicted " + molsDoneCurrent + "/" + 
									totalCount + " molecules");
						}
					}
					
					
				} catch (CDKException e) {
					// A CDKException skips just this molecule; IllegalAccessException and
					// IOException propagate out of predictMolecules.
					logger.debug("CDKException: ", e);
					logger.info("Error predicting molecule: " + e.getMessage());

				}
			}
			
			if (!atLeastOne){
				ErrorReporter.printAndExit("No valid molecules could be detected in -p [--predictfile] " + predictUri,  
						ExitCode.FAULTY_ARGS);
			}
		} // End predict predictfile
		 
		// The plural "s" is added only when the count is above one.
		logger.info("Successfully predicted " + molsDoneCurrent + " molecule" +  
				(molsDoneCurrent > 1 ? "s" : ""));
		
	} // End method

	



	
	private static void predictMolecule(SignaturesPredictor predictor, IAtomContainer cont, int molsDone) throws IllegalAccessException, 
		CDKException, IOException{
		
		
		if (cont.getProperty(CDKConstants.REMARK) == null){
			cont.removeProperty(CDKConstants.REMARK);
		}
		
		if (cont.getProperty(CDKConstants.TITLE) == null){
			cont.removeProperty(CDKConstants.TITLE);
		}
		
		// InChI and InChIKey are stored as molecule properties before writing, so they appear with
		// the results.
		if (printInChI){
			InChIGenerator gen = inchiFactory.getInChIGenerator(cont);			
			cont.setProperty("InChI", gen.getInchi());
			cont.setProperty("InChIKey", gen.getInchiKey());
		}

		
		// For regression, confidence-based intervals, distance-based results and the significant
		// signature are collected into one handler and written as a single record.
		if (predictor instanceof SignaturesCPRegression){

			SignaturesCPRegression sp = (SignaturesCPRegression) predictor;
			
			IAtomContainer m = cont;
			
			ResultsHandler handler= new ResultsHandler();
			SignificantSignature signSignature = null;
			// Confidence predictions
			if (confidences != null && confidences.size() > 0){
				handler.addRegressionResultConfBased(
						sp.predict(m, confidences));
			}
			
			// Distance predictions
			if (distances != null){
				
				handler.addRegressionResultDistanceBased(
						sp.predictDistances(m, distances));
			}
			
			if (predictSignificantSignature){
				try {
					// If this fails, signSignature stays null and the image step below ends in its
					// catch block, but the molecule's result is still written.
					signSignature = sp.predictSignificantSignature(m);
					handler.setSignificantSignatureResult(signSignature);
					logger.trace("SignSign from predictSignificantSignature: " + signSignature);
				} catch (IllegalAccessException | CDKException e) {
					logger.debug("Exception running predictSignificantSignature (ACP)", e);
					logger.error("Could not run -cg [--calculate-gradient] for a molecule");
				}
			}
			
			resultsOutputter.writeMol(m, handler);
			resultsOutputter.flush();

			// Images are drawn after the result is written, so image errors never drop a
			// prediction.
			if (depictMode){
				
				try {

					if (colorSignificantSignatureOnly){
						writeSignatureImage(m, signSignature.getAtomValuesSS().keySet(), null);
					} else {
						writeGradientImage(m, signSignature.getAtomValues(), null);
					}
				} catch (Exception e1){
					logger.debug("Exception writing imageFile", e1);
					logger.error("Error writing imageFile: " + e1.getMessage());

				}
			}
		
		} else if (predictor instanceof SignaturesCPClassification) {
			
			predictClassification((SignaturesCPClassification)predictor, cont);

		} else {
			// Predictors that are neither regression nor classification cannot be handled and end
			// with PROGRAM_ERROR.
			logger.debug("SignaturesPredictor of a non-supported class: " + predictor.getClass());
			ErrorReporter.printAndExit("Internal problem predicting molecules, please contact RenneVik and kindly send us the cpsign log", 
					ExitCode.PROGRAM_ERROR);

		}

	} // End single molecule prediction


	

	
	private static void 
	predictClassification(SignaturesCPClassification cpc, IAtomContainer m) throws CDKException, IllegalAccessException, IOException{

		
		ResultsHandler handler= new ResultsHandler();
		
	
		Map<String, Double> ps = null;
		
		try {
			// Mondrian p-values are keyed by label; the map is passed to the handler first and
			// then transformed in place, and the transformed values feed predictLabels.
			ps = cpc.predictMondrian(m);
			handler.setPvalues(ps);
			
			// Transform the p-values:
			
			for (String k : ps.keySet()){
				ps.put(k, Statistics.transformPValue(ps.get(k)));
			}
			
			logger.debug("Pvalues from predictMondrianTwoClasses=" + ps);
		
			if (confidences != null){
				
				// Each confidence adds its own predicted label set to the handler.
				for (Double s : confidences){
					handler.addPredictedLabels(s, 
							Statistics.predictLabels(ps, s));
				}
			}

			
		} catch (CDKException e) {
			
			// A CDKException skips the molecule without writing a record; an
			// IllegalAccessException is treated as a program error.
			logger.debug("Exception running predictMondrianTwoClasses", e);
			logger.error("Problem handling a molecule when predicting " +
					"p-values, skipping it");
			return;
		} catch (IllegalAccessException e) {

			logger.debug("Exception running predictMondrianTwoClasses", e);
			ErrorReporter.printAndExit("Could not predict p-values for molecule due to: " + 
					e.getMessage(), 
					ExitCode.PROGRAM_ERROR);
		}
		
		SignificantSignature signSignature = null;
		// Here a significant-signature failure is logged only at debug level, unlike the
		// regression path.
		if (predictSignificantSignature){
			try {
				signSignature = cpc.predictSignificantSignature(m);
				handler.setSignificantSignatureResult(signSignature);
				logger.trace("SignSign from predictSignificantSignature: " + signSignature);
			} catch (IllegalAccessException | CDKException e) {
				logger.debug("Exception running predictSignificantSignature", e);
			}
		}
		
		resultsOutputter.writeMol(m, handler);
		resultsOutputter.flush();
		
		
		if (depictMode){
			
			try {
				if (colorSignificantSignatureOnly){
					writeSignatureImage(
							m, signSignature.getAtomValuesSS().keySet(), handler.getPvalues());
				} else {
					
					writeGradientImage(m, signSignature.getAtomValues(), handler.getPvalues());

				}
			} catch (Exception e1){
				logger.debug("Exception writing imageFile", e1);
				logger.error("Error writing imageFile: " + e1.getMessage());

			}
		}
		

	}










	/**
	 * Names the image after the molecule title; if the canonical path would leave the base
	 * directory, for example with the title "../x", it falls back to a counter name such as
	 * "image-3.png".
	 */
	private static File 
	nextImageFile(IAtomContainer m) throws IOException{
		File f;
		
		if (m.getProperty(CDKConstants.TITLE) != null){
			f = new File(imageDirectory, 
					imageBaseName + "-" + m.getProperty(CDKConstants.TITLE) + ".png");
			// When imageDirectory is null, the base is the canonical current directory.
			File base = (imageDirectory != null ? imageDirectory : new File("")).getCanonicalFile();
			if (!f.getCanonicalFile().toPath().startsWith(base.toPath())){
				logger.debug("Molecule title would place the image outside the image directory, using counter-based name");
				f = new File(imageDirectory, imageBaseName + "-" + imageCounter + ".png");
			}
		} else {
			f = new File(imageDirectory, imageBaseName + "-" + imageCounter + ".png");
		}
	
		return f;
	
	}
	
	/*
	 * Depict molecule images
	 */
	
	
	private static void 
	writeSignatureImage(IAtomContainer m, Set<Integer> highlights, Map<String,Double> pVals){

		// Any depiction failure is logged at debug level and swallowed, and the finally block
		// still advances imageCounter.
		try {

			File file = nextImageFile(m);
			
			SignificantSignatureFigureBuilder b = 
					new  SignificantSignatureFigureBuilder(
							((MoleculeSignificantSignatureDepictor)depictor));
			
			if (pVals != null){
				b.addFieldUnderImg(new PValuesField(pVals));
			}
			
			// imageEnabled adds a colour gradient legend under the image.
			if (imageEnabled){
				b.addFieldUnderImg(new ColorGradientField(depictor));

			}
 
			// The highlights are the atom indices taken from the key set of getAtomValuesSS.
			MoleculeFigure f = b.build(m, highlights);

				
			f.saveToFile(file);
			
		} catch (Exception e){
			
			logger.debug("Failed depicting molecule", e);

		} finally {

			imageCounter++;
		}
	}
	
	private static void 
	writeGradientImage(IAtomContainer m, Map<Integer, Double> atomValues, Map<String,Double> pVals){
		
		try {

			File file = nextImageFile(m);
			
			GradientFigureBuilder b = 
					new  GradientFigureBuilder((MoleculeGradientDepictor)depictor);
			
			if (pVals != null){
				b.addFieldUnderImg(new PValuesField(pVals));
			}
			
			if (imageEnabled){
				b.addFieldUnderImg(new ColorGradientField((MoleculeGradientDepictor)depictor));

			}
			
			// atomValues maps atom index to gradient value and sets the colour of each atom.
			MoleculeFigure f = b.
					build(m, atomValues);
				
			f.saveToFile(file);
			
		} catch (Exception e){
			
			logger.debug("Failed depicting molecule", e);

		} finally {

			imageCounter++;
		}
	}

	
}

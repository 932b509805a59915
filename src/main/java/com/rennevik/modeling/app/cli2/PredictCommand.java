package com.rennevik.modeling.app.cli2;

import static com.rennevik.modeling.FormatUtils.describe;
import static com.rennevik.modeling.FormatUtils.formatAtomValues;
import static com.rennevik.modeling.FormatUtils.formatValue;
import static com.rennevik.modeling.FormatUtils.predictedLabel;

import com.rennevik.modeling.ISaveableModel;
import com.rennevik.modeling.SignificantSignature;
import com.rennevik.modeling.tools.AtomContainerPreparer;
import com.rennevik.modeling.tools.ArgFileExpander;
import com.rennevik.modeling.tools.access.AccessGuard;
import com.rennevik.modeling.acp.ACPRegressionResult;
import com.rennevik.modeling.cheminf.SignaturesACP;
import com.rennevik.modeling.cheminf.SignaturesACPClassification;
import com.rennevik.modeling.cheminf.SignaturesACPRegression;
import com.rennevik.modeling.cheminf.SignaturesModelBase;
import com.rennevik.modeling.cheminf.SignaturesTCPClassification;
import com.rennevik.modeling.encryption.IEncryptionSpec;
import com.rennevik.modeling.icp.ICPRegressionResult;
import com.rennevik.modeling.io.bndTools.BNDLoader;
import com.rennevik.modeling.io.bndTools.PrecomputedClassificationModel;
import com.rennevik.modeling.io.bndTools.PrecomputedModel;
import com.rennevik.modeling.io.chemreader.ChemFileParserUtils;
import com.rennevik.modeling.io.chemreader.MolReaderFactory;
import com.rennevik.modeling.io.chemwriter.MolImageDepictor;
import com.rennevik.modeling.io.chemwriter.MolImageWriter;
import com.rennevik.modeling.sparsepredictor.BaseSparsePredictor;
import com.rennevik.modeling.tcp.TCPLibLinearModel;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.javatuples.Pair;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PredictCommand extends AppResources {

	private static final Logger log = LoggerFactory.getLogger(PredictCommand.class);

	// image writer to be used
	private static MolImageWriter imageWriter;

	protected static void run() throws Exception {

		/**
		 * Make sure the license is valid
		 */
		if (!LicenseCheck.isValidLicense()) {
			ErrorReporter.fail("License not valid");
		}

		/**
		 * Make sure we have atleast smiles or molecules to predict
		 */
		if (smiles == null && predictFile == null) {
			ErrorReporter.fail("No molecule(s) to predict - Parameter -sm "
					+ "[--smiles] and/or -p [--predictfile] must be given");
		}

		/**
		 * If image file is given, also calculate sign. sign.
		 */
		if (imageFile != null) {
			// Depicting reads atom values from the significant signature, so an image file implies
			// calculating it. Because -im requires -if, ss is requested whenever images are drawn.
			calcSignSign = true;
		}

		/**
		 * Check the confidences, must be within the interval [0-1]
		 */
		if (confidences != null && !confidences.isEmpty()) {
			// Both bounds are inclusive, so 0 and 1 are accepted. One value out of range rejects
			// the whole list, and the message shows all of them.
			for (Double d : confidences) {
				if (d < 0 || d > 1) {
					ErrorReporter.fail("Parameter -co [--confidences] must "
							+ "be in the range [0,1] for all values, got "
							+ "confidences: " + confidences);
				}
			}
		}

		/**
		 * Set up model
		 */
		SignaturesModelBase model = null;
		prepareOutput();
		// cpType selects the model family: 5 is TCP, 2 or 4 is ACP regression, 1 or 3 is ACP
		// classification, and any other value fails. TCP also forces signSignMode, which later
		// picks the sign-sign depictor and the sign-sign atom values.
		if (cpType.intValue() == 5) {
			// tcp case
			signSignMode = true;
			model = loadTcpModel();
		} else if (cpType.intValue() == 2 || cpType.intValue() == 4) {
			// acp regression case
			model = loadAcpModel(false);
		} else if (cpType.intValue() == 1 || cpType.intValue() == 3) {
			// acp classification case
			model = loadAcpModel(true);
		} else {
			// fail - not supported
			ErrorReporter.fail("-c [--cptype] not valid: " + cpType);
		}

		/**
		 * Any settings to be changed?
		 */
		checkSettings();

		/**
		 * Check images settings
		 */
		checkImageSettings();

		/**
		 * Open mol image file, if flag is given
		 */
		if (drawImages) {
			if (imageFile == null) {
				ErrorReporter.fail("Parameter -if [--image-file] must "
						+ "be given if -im [--images] flag is given");
			}
			try {
				MolImageDepictor depictor = null;
				// signSignMode is only final after the model is loaded, so this block must stay
				// after model setup.
				if (signSignMode) {
					depictor = MolImageDepictor.getSignSignDepictor(depictorConfig);
				} else {
					depictor = MolImageDepictor.getGradientDepictor(depictorConfig);
				}
				depictor.setImageHeight(imageHeight);
				depictor.setImageWidth(imageWidth);
				depictor.setClassificationLabels(classLabels);
				depictor.setDepictLegend(depictLegend);
				depictor.setDepictAtomNumbers(depictAtomNumbers);
				depictor.setAtomNumberColor(atomNumberColor);
				imageWriter = new MolImageWriter(depictor, imageFile);
			} catch (IOException ioe) {
				log.debug("IOException setting up the MolImageWriter", ioe);
				ErrorReporter.failWithUsage(ioe.getMessage(), null);
			} catch (Exception e) {
				log.debug("Could not initialize the MolImageWriter", e);
				ErrorReporter.fail("Could not initialize the molecule "
						+ "image writer, your model is created with an old "
						+ "version of CPSign, please train a new model with "
						+ "the current version and try again.");
			}
		}

		/**
		 * Predict the molecule(s)
		 */
		log.info("\nStarting to do predictions..");
		prepareOutput();
		predictMolecules(model);

		/**
		 * Close mol writer
		 */
		checkSettings();
		// The writer is closed only after all molecules, from both SMILES and file, have been
		// written.
		molWriter.close();

		/**
		 * Print closure
		 */
		log.info("");

	}

	/**
	 * Check if labels are (in a valid way) specified
	 */
	private static void checkLabels() {

		// Classification needs at least two labels. A null list and a list of size below 2 fail
		// with separate messages.
		if (classLabels == null) {
			ErrorReporter.fail("Parameter -l [--labels] must be given "
					+ "in classification mode");
		}

		if (classLabels.size() < 2) {
			ErrorReporter.fail("Parameter -l [--labels] must be of at least "
					+ "size 2, given labels: " + classLabels);
		}

	}

	/**
	 * Predict p-values etc. for a molecule with a TCP model and write the result
	 * 
	 * @param model the TCP model
	 * @param molecule2predict the molecule to predict
	 * @throws IllegalAccessException
	 * @throws IOException
	 * @throws CDKException
	 */
	private static void predictTcpClassification(SignaturesTCPClassification model, IAtomContainer molecule2predict) throws CDKException, IllegalAccessException, IOException {

		// calc P-values
		Map<String, Double> punc = model.predictMondrianTwoClasses(molecule2predict);

		// round the P-values
		for (String label : punc.keySet()) {
			punc.put(label, formatValue(punc.get(label)));
		}

		log.debug("Pvalues from predictMondrianTwoClasses=" + punc);

		// set property
		molecule2predict.setProperty("P-values", punc);

		// set the predicted label(s)
		if (confidences != null) {
			for (Double c : confidences) {
				molecule2predict.setProperty("Predicted labels (" + c + ")", predictedLabel(punc, c));
			}
		}

		// Here, unlike ACP, an exception from predictSignificantSignature propagates to the caller
		// instead of being logged.
		SignificantSignature ss = null;
		if (calcSignSign) {
			ss = model.predictSignificantSignature(molecule2predict);

			molecule2predict.setProperty("Significant Signature", ss.getSignature());
			molecule2predict.setProperty("Significant Signature Height", ss.getHeight());
			molecule2predict.setProperty("Atom values", formatAtomValues(ss.getAtomValues()));

			log.trace("SignSign from predictSignificantSignature: " + ss);
		}

		// write to file
		molWriter.writeMol(molecule2predict, punc, ss, null);

		// Depict image if flag is given
		if (drawImages) {
			try {
				// TCP always runs with signSignMode set, so only the sign-sign atom values are
				// depicted.
				imageWriter.depictMolecule(molecule2predict, ss.getAtomValuesSS());
			} catch (Exception e) {
				log.debug("Exception writing imageFile", e);
				log.error("Error writing imageFile: " + e.getMessage());
			}
		}

	}

	/**
	 * Load a TCP model based on the CLI settings
	 * @return the TCP model
	 * @throws IllegalAccessException 
	 * @throws MalformedURLException 
	 */
	private static SignaturesModelBase loadTcpModel() throws IllegalAccessException, MalformedURLException {

		// make sure we either have modelfile or trainfile
		if (modelFile == null && trainFile == null) {
			ErrorReporter.fail("Parameter -m [--modelfile] or -t "
					+ "[--trainfile] must be given running in tcp mode");
		}

		log.debug("initializing TCP model: signatures startHeight=" + startHeight + ", endHeight=" + endHeight);

		// select TCP implementation
		TCPLibLinearModel model = null;
		// Only implementation 1 (LIBLINEAR) is accepted for TCP.
		if (tcpImplementation == 1) {
			model = new TCPLibLinearModel();
			log.debug("Using LIBLINEAR as TCP-classification implementation");
		} else {
			ErrorReporter.fail("TCP is only available for liblinear modeling option");
		}

		// configure the classifier
		configureClassifier(model);

		// Create the CPmodel
		SignaturesTCPClassification signatureModel = new SignaturesTCPClassification(model, startHeight, endHeight);

		// depending on whether modelfile or trainfile is given
		if (modelFile != null) {

			log.debug("Initializing TCP dataset from precomputed model");

			// make sure the model URI is readable
			if (!ArgFileExpander.isUriReadable(modelFile)) {
				ErrorReporter.failWithUsage("Cannot read from model URI: " + modelFile, null);
			}

			// Fill the TCP problem
			IEncryptionSpec encSpec = null;
			if (LicenseCheck.hasEncryptionSpec()) {
				encSpec = LicenseCheck.getEncryptionSpec();
			}
			try {

				log.info("\nLoading precomputed or trained model..");
				ISaveableModel sModel = BNDLoader.loadModel(modelFile, encSpec);
				// A trained TCP model is used as loaded. The classifier configured above and the
				// start and end heights are discarded.
				if (sModel instanceof SignaturesTCPClassification) {
					SignaturesTCPClassification trainedModel = (SignaturesTCPClassification) sModel;

					signatureModel = trainedModel;
					if (AccessGuard.isVerbose()) {
						log.info("Loaded trained TCP classification model with " + trainedModel.getProblem().getDataset().size() + " records");
					} else {
						log.info("Loaded trained TCP classification model");
					}
				} else {
					// Only precomputed classification data can feed TCP. Any other loaded type
					// fails and is described in the message.
					if (sModel instanceof PrecomputedClassificationModel) {
						signatureModel.join(sModel);
						if (AccessGuard.isVerbose()) {
							log.info("Loaded precomputed model with " + signatureModel.getProblem().getDataset().size() + " records");
						} else {
							log.info("Loaded precomputed model");
						}
					} else {
						ErrorReporter.fail("The model file cannot be used in TCP, " + "it was of type " + describe(sModel));
					}
				}
			} catch (IllegalAccessException | IOException ex) {
				log.debug("Exception catched when reading model:", ex);
				ErrorReporter.fail("Could not read model file: " + ex.getMessage());
			} catch (Exception e) {
				log.debug("Exception catched when reading model:", e);
				ErrorReporter.fail(e.getMessage());
			}

			// make sure we have a label setup
			classLabels = new ArrayList<String>(((SignaturesTCPClassification) signatureModel).getLabels());
			checkLabels();

		} else {

			// check for labels
			checkLabels();

			// make sure we have a train file also
			if (trainFile == null) {
				ErrorReporter.fail("Parameter -t "
						+ "[--trainfile] must be given if no precomputed data is available");
			}

			// Make sure we have a valid standard license
			if (!LicenseCheck.isStandardOrPro()) {
				ErrorReporter.fail("Need to supply a Standard or PRO "
						+ "License if new models should be built");
			}

			// build the model
			try {

				log.info("\nReading train file and performing signature "
						+ "generation..");
				signatureModel.fromChemFile(trainFile, trainConfig, classLabels);

			} catch (IllegalArgumentException | IOException e) {
				ErrorReporter.failWithUsage(e.getMessage(), null);
			} catch (Exception e) {
				log.debug("Exception catched when reading fromChemFile:", e);
				ErrorReporter.failWithUsage(e.getMessage(), null);
			}
		}

		return signatureModel;
	}

	/**
	 * Create an ACP instance based on the serialized model given
	 * 
	 * @param classificationMode true for classification, false for regression
	 * @return the loaded model
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private static SignaturesACP loadAcpModel(boolean classificationMode) throws Exception {

		// check model
		if (modelFile == null) {
			ErrorReporter.fail("Missing parameter -m [--modelfile]");
		}

		// labels not used by acp
		if (classLabels != null) {
			ErrorReporter.fail("Parameter -l [--labels] can only be given "
					+ "when predicting TCP");
		}

		// For regression, we need confidences and/or distances
		if ((cpType.intValue() == 4 || cpType.intValue() == 2)
				&& (confidences == null || confidences.size() <= 0)
				&& (distances == null || distances.size() <= 0)) {
			ErrorReporter.fail("Parameter -co "
					+ "[--confidences] and/or -di [--distances] must be "
					+ "given running in " + (cpType.intValue() == 4 ? "ccp"
							: "acp") + " mode");
		}

		// Read the cpmodel data structure
		IEncryptionSpec encSpec = null;
		if (LicenseCheck.hasEncryptionSpec()) {
			encSpec = LicenseCheck.getEncryptionSpec();
		}
		SignaturesACP signModel = null;
		log.info("");
		ISaveableModel sModel = null;
		try {
			sModel = BNDLoader.loadModel(modelFile, encSpec);
		} catch (Exception e) {
			log.debug("Exception loading model", e);
			ErrorReporter.failWithUsage(e.getMessage(), null);
		}

		// now create the appropriate object based on the type of sign model
		// classification acpModel
		if (classificationMode && sModel instanceof SignaturesACPClassification) {

			signModel = (SignaturesACP) sModel;

			// read the labelStrings
			classLabels = ((SignaturesACPClassification) signModel).getLabels();

		} else {

			// regression acpModel
			if (!classificationMode && sModel instanceof SignaturesACPRegression) {

				signModel = (SignaturesACP) sModel;

			} else {
				// something wrong
				if (sModel instanceof SignaturesACPClassification) {
					ErrorReporter.fail("Parameter -m [--modelfile] is a classification model, "
							+ "you are running in regression mode (change parameter -c"
							+ " [--cptype] or give regression models)");
				} else {
					if (sModel instanceof SignaturesACPRegression) {
						ErrorReporter.fail("Parameter -m [--modelfile] is a regression "
								+ "model, you are running in classification mode "
								+ "(change parameter -c [--cptype] or give classification"
								+ " models)");
					} else {
						if (sModel instanceof PrecomputedModel) {
							ErrorReporter.fail("Parameter -m [--modelfile] is only "
									+ "a precomputed model, please use the 'train' "
									+ "command to train the model before predicting");
						} else {
							if (sModel instanceof BaseSparsePredictor) {
								ErrorReporter.fail("Parameter -m [--modelfile] is a "
										+ "Sparse Predictor, the CLI does not support "
										+ "Sparse Predictors yet");
							} else {
								ErrorReporter.fail("Parameter -m [--modelfile] "
										+ "cannot be parsed as a valid model");
							}
						}
					}
				}
			}
		}

		return signModel;

	}

	/**
	 * Predict the given SMILES and/or the molecules in the predict file
	 * 
	 * @param sModel the model to predict with
	 * @throws IllegalAccessException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	@SuppressWarnings({ "unchecked" })
	private static void predictMolecules(SignaturesModelBase sModel) throws IllegalAccessException, FileNotFoundException, IOException {

		// number of successfully predicted molecules
		int count = 0;

		// If smiles is given, then do it
		if (smiles != null) {
			try {
				IAtomContainer mol = ChemFileParserUtils.parseSMILES(smiles);
				if (sModel instanceof SignaturesACPClassification) {
					predictAcpClassification((SignaturesACPClassification) sModel, mol);
				} else {
					if (sModel instanceof SignaturesACPRegression) {
						predictAcpRegression((SignaturesACPRegression) sModel, mol);
					} else {
						if (sModel instanceof SignaturesTCPClassification) {
							predictTcpClassification((SignaturesTCPClassification) sModel, mol);
						}
					}
				}
				// count includes the SMILES molecule, but the file's final count is the running
				// total, so it can exceed the file's molecule count by one.
				count++;
			} catch (CDKException e) {
				log.debug("Got a CDKException predicting the --smiles molecule", e);
				log.error("Problem when predicting the --smiles molecule");
			} catch (Exception ex) {
				ex.printStackTrace();
				log.debug("Exception trying to predict SMILES, stacktrace: ", ex);
				log.error("Error predicting SMILES: " + ex.getMessage());
			}
		}

		// If file, then do it
		if (predictFile != null) {

			int totalMolecules = 0;
			try {
				// The file is read once just to count molecules for the progress report, and then
				// read again through the iterator below.
				totalMolecules = ChemFileParserUtils.countNumMolecules(ArgFileExpander.expand(predictFile));
			} catch (IllegalArgumentException iae) {
				log.debug("Could not parse the predictFile", iae);
				ErrorReporter.failWithUsage("Could not read from -p [--predictfile]", null);
			}

			// print progress for each 100 molecules
			int printProgressAt = 100;
			// Progress is logged every 100 molecules by default, every 1000 above 10000, and every
			// 10000 above 100000. For 50000 molecules, lines appear at 1000, 2000 and so on.
			if (totalMolecules > 10000) {
				// for each 1000 mol
				printProgressAt = 1000;
			}
			if (totalMolecules > 100000) {
				printProgressAt = 10000;
			}

			Iterator<IAtomContainer> predictionSetReader = MolReaderFactory.getIterator(predictFile);

			// Iterate through the molecules in the predictfile,
			// classify, print p-values and write.
			boolean validMolecule = false;
			// A CDKException skips only that molecule. Other exceptions leave the loop and end the
			// run.
			while (predictionSetReader.hasNext()) {

				IAtomContainer iAC = predictionSetReader.next();

				if (iAC.getProperty("cdk:Remark") == null) {
					iAC.removeProperty("cdk:Remark");
				}

				// predict molecule
				try {

					AtomContainerPreparer.prepare(iAC);
					if (sModel instanceof SignaturesACPClassification) {
						predictAcpClassification((SignaturesACPClassification) sModel, iAC);
					} else {
						if (sModel instanceof SignaturesACPRegression) {
							predictAcpRegression((SignaturesACPRegression) sModel, iAC);
						} else {
							if (sModel instanceof SignaturesTCPClassification) {
								predictTcpClassification((SignaturesTCPClassification) sModel, iAC);
							} else {
								// impossible
								log.debug("SignaturesProblemPredictor of a non-supported class: " + sModel.getClass());
								ErrorReporter.fail("Internal problem predicting molecules, please contact Northwind Labs and kindly send us the cpsign log");
							}
						}
					}
					// Flushing after each molecule makes results appear as they are produced
					// rather than at close.
					molWriter.flush();

					// next molecule
					validMolecule = true;
					count++;

					// print progress
					if(!molWriter.isPrintingToSysOut()){
						if (count % printProgressAt == 0) {
							log.info(" - Predicted " + count + "/" + totalMolecules
									+ " molecules");
						}
					}

				} catch (CDKException e) {
					log.debug("CDKException: ", e);
					log.info("Error predicting molecule: " + e.getMessage());
				}

			}

			if (!validMolecule) {
				ErrorReporter.fail("No valid molecules could be detected in -p [--predictfile] " + predictFile);
			}

			log.info("Successfully predicted " + count + " molecules");
		}
	}

	/**
	 * Predict p-values etc. for a molecule with an ACP classification model and write the result
	 * 
	 * @param model the ACP classification model
	 * @param molecule2predict the molecule to predict
	 * @throws IllegalAccessException
	 * @throws IOException
	 * @throws CDKException
	 */
	private static void predictAcpClassification(SignaturesACPClassification model,
			IAtomContainer molecule2predict) throws CDKException, IllegalAccessException, IOException {

		Map<String, Double> pvalues = null;
		try {

			// calc P-values
			pvalues = model.predictMondrianTwoClasses(molecule2predict);

			// round the P-values
			for (String label : pvalues.keySet()) {
				// put on a key that already exists is not a structural change, so the values can
				// be replaced in place while iterating keySet.
				pvalues.put(label, formatValue(pvalues.get(label)));
			}

			log.debug("Pvalues from predictMondrianTwoClasses=" + pvalues);

			// set property
			molecule2predict.setProperty("P-values", pvalues);

			// set the predicted label(s)
			if (confidences != null) {
				for (Double c : confidences) {
					molecule2predict.setProperty("Predicted labels (" + c + ")", predictedLabel(pvalues, c));
				}
			}
		} catch (CDKException re) {
			log.debug("Exception running predictMondrianTwoClasses", re);
			log.error("Problem handling a molecule when predicting p-values, skipping it");
			return;
		} catch (IllegalAccessException iae) {
			log.debug("Exception running predictMondrianTwoClasses", iae);
			ErrorReporter.failWithUsage("Could not predict p-values for molecule due to: " + iae.getMessage(), null);
		}

		// calculate the significant signature if requested
		SignificantSignature ss = null;
		if (calcSignSign) {
			try {
				ss = model.predictSignificantSignature(molecule2predict);
				molecule2predict.setProperty("Significant Signature", ss.getSignature());
				molecule2predict.setProperty("Significant Signature Height", ss.getHeight());
				molecule2predict.setProperty("Atom values", formatAtomValues(ss.getAtomValues()));

				log.trace("SignSign from predictSignificantSignature: " + ss);

			} catch (IllegalAccessException | CDKException iae) {
				log.debug("Exception running predictSignificantSignature", iae);
			}
		}

		// write to file
		molWriter.writeMol(molecule2predict, pvalues, ss, null);

		// Depict image if flag is given
		if (drawImages) {
			try {
				if (signSignMode) {
					imageWriter.depictMolecule(molecule2predict, ss.getAtomValuesSS());
				} else {
					imageWriter.depictMolecule(molecule2predict, ss.getAtomValues());
				}
			} catch (Exception e) {
				log.debug("Exception writing imageFile", e);
				log.error("Error writing imageFile: " + e.getMessage());
			}
		}

	}

	/**
	 * Predict confidence intervals etc. for a molecule with an ACP regression model and write the result
	 * 
	 * @param model the ACP regression model
	 * @param molecule2predict the molecule to predict
	 * @throws IllegalAccessException
	 * @throws IOException
	 * @throws CDKException
	 */
	private static void predictAcpRegression(SignaturesACPRegression model,
			IAtomContainer molecule2predict) throws CDKException, IllegalAccessException, IOException {

		// list to keep all predictions to write
		List<ICPRegressionResult> predictions = new ArrayList<>();

		// significant signature, if requested
		SignificantSignature ss = null;

		// Set the confidence intervals for each confidence
		if (confidences != null && confidences.size() > 0) {

			// The loop indexes predictions by i, so it assumes predict returns one result per
			// confidence, in the same order. It also assumes these results come before any
			// distance results appended below.
			predictions.addAll(model.predict(molecule2predict, confidences));
			for (int i = 0; i < confidences.size(); i++) {

				// capped confidence interval
				Pair<Double, Double> cip = predictions.get(i).getCappedInterval();
				Pair<Double, Double> formatted_cip = new Pair<Double, Double>(formatValue(cip.getValue0()), formatValue(cip.getValue1()));

				molecule2predict.setProperty("Capped confidence interval (" + confidences.get(i) + ")", formatted_cip);

				// uncapped confidence interval
				cip = predictions.get(i).getInterval();
				formatted_cip = new Pair<Double, Double>(formatValue(cip.getValue0()), formatValue(cip.getValue1()));

				molecule2predict.setProperty("Confidence interval (" + confidences.get(i) + ")", formatted_cip);
			}
		}

		// Set the predicted value and the confidence for each distance
		if (distances != null) {

			List<ACPRegressionResult> predTmp = model.predictDistances(molecule2predict, distances);
			predictions.addAll(predTmp);

			// Only need to write yhat once
			molecule2predict.setProperty("Predicted value", formatValue(predTmp.get(0).getY_hat()));

			// conf scores
			for (ACPRegressionResult pred : predTmp) {
				// One property per distance, with the distance in the key, e.g. "Confidence using
				// distance=0.5".
				molecule2predict.setProperty("Confidence using distance=" + pred.getDistance(), formatValue(pred.getConfidence()));
			}

		}

		// calculate the significant signature if requested
		if (calcSignSign) {

			try {
				ss = model.predictSignificantSignature(molecule2predict);
				molecule2predict.setProperty("Significant Signature", ss.getSignature());
				molecule2predict.setProperty("Significant Signature Height", ss.getHeight());
				molecule2predict.setProperty("Atom values", formatAtomValues(ss.getAtomValues()));

				log.trace("SignSign from predictSignificantSignature: " + ss);

			} catch (IllegalAccessException | CDKException iae) {
				log.debug("Exception running predictSignificantSignature (ACP)", iae);
				log.error("Could not run -calcGradient [--calculateGradient] for a molecule");
			}
		}

		// write to file
		molWriter.writeMol(molecule2predict, null, ss, predictions);

		// Depict image if flag is given
		if (drawImages) {
			try {
				if (signSignMode) {
					imageWriter.depictMolecule(molecule2predict, ss.getAtomValuesSS());
				} else {
					imageWriter.depictMolecule(molecule2predict, ss.getAtomValues());
				}
			} catch (Exception e) {
				log.debug("Exception writing imageFile", e);
				log.error("Error writing imageFile: " + e.getMessage());
			}
		}
	}

}

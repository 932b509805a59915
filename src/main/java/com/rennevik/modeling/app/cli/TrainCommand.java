/*
 * Trains a conformal predictor from command-line settings inherited from CliSettings and writes it
 * to modelFileOut as a bundle. run validates the flags for the mode chosen by cpType. Mode 5
 * builds and trains a TCP classifier inline. Modes 1 to 4 build an ACP or CCP classifier or
 * regressor and hand it to trainPredictor. Both paths share one sequence: load either a
 * precomputed model (-m) or a chemical train file (-t), apply SVM parameters, optionally compute
 * percentiles, set the model metadata, then train and save, with the encryption spec taken from
 * the license.
 */
package com.rennevik.modeling.app.cli;

import com.rennevik.modeling.OSGiSaveableModel;
import com.rennevik.modeling.app.ExitCode;
import com.rennevik.modeling.app.output.ErrorReporter;
import com.rennevik.modeling.cheminf.SignaturesCPClassification;
import com.rennevik.modeling.cheminf.SignaturesCPRegression;
import com.rennevik.modeling.cheminf.SignaturesPredictor;
import com.rennevik.modeling.commons.FileUtils2;
import com.rennevik.modeling.data.Problem;
import com.rennevik.modeling.encryption.EncryptionSpecification;
import com.rennevik.modeling.io.bndTools.BNDLoader;
import com.rennevik.modeling.io.bndTools.BundleWriter;
import com.rennevik.modeling.io.bndTools.PrecomputedRegressionModel;
import com.rennevik.modeling.ml.cp.CPClassificationModel;
import com.rennevik.modeling.ml.cp.acp.ACPModel;
import com.rennevik.modeling.ml.cp.icp.ICPSVMModel;
import com.rennevik.modeling.ml.cp.nonconf.NonconfMeasureClassification;
import com.rennevik.modeling.ml.cp.nonconf.NonconfMeasureRegression;
import com.rennevik.modeling.ml.cp.tcp.LibLinearTCPClassification;
import com.rennevik.modeling.ml.cp.tcp.TCPSVMModel;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state of its own; every setting it reads, such as cpType, trainUri, labels and license,
 * is a static field inherited from CliSettings.
 */
public class TrainCommand  extends CliSettings {
    private static final Logger log = LoggerFactory.getLogger(TrainCommand.class);
    /**
     * Entry point for the train command: validates the flags for the selected cpType, then trains
     * and saves the model; cpType values 1 to 4 are ACP or CCP classification or regression and 5
     * is TCP classification.
     */
    protected static void run() throws Exception {
		/*
		 * Check parameters for TCP
		 */
        if (cpType==5) {
            // TCP branch (cpType 5): the whole flow is inline here and returns at its end instead
            // of going through trainPredictor.
            log.debug("running train in classification tcp mode");
            // Every mode requires a Standard or PRO license before any argument is checked.
            if (!license.hasStandardOrProLicense())
                ErrorReporter.fail("Need a Standard or PRO License to run train", ExitCode.MISSING_PERMISSIONS);
            // Exactly one data source is allowed: a train file (-t) or a precomputed model file
            // (-m), never both and never neither.
            if (trainUri==null && modelFileIn==null) ErrorReporter.fail("Parameter -t [--trainfile] or -m [--modelfile] must be given", ExitCode.FAULTY_ARGS);
            if (trainUri!=null && modelFileIn!=null) ErrorReporter.fail("Parameter -t [--trainfile] and -m [--modelfile] cannot be given together", ExitCode.FAULTY_ARGS);
            // Labels are only demanded when reading a train file; a precomputed model is joined
            // without them.
            if (trainUri!=null && cpType==5 && labels==null) ErrorReporter.fail("Missing parameter -l [--labels]", ExitCode.FAULTY_ARGS);
            // The -pt and -ct options (modelCacheUri and outputUri) are rejected in TCP mode, and
            // so is stratified sampling, because TCP uses all records.
            if (modelCacheUri!=null) ErrorReporter.fail("Parameter -pt [--proper-trainfile] cannot be given in TCP mode", ExitCode.FAULTY_ARGS);
            if (outputUri!=null) ErrorReporter.fail("Parameter -ct [--calibration-trainfile] cannot be given in TCP mode", ExitCode.FAULTY_ARGS);
            if (stratifiedSampling) ErrorReporter.fail("Parameter --stratified is not possible in TCP problems (all data is used always)", ExitCode.FAULTY_ARGS);
            // Runs only after all argument checks pass and before any predictor is built.
            setupOutputModel();

            // Signature heights signMinHeight and signMaxHeight set the range of descriptor
            // heights used for the LibLinear-backed TCP classifier.
            SignaturesCPClassification tcp = new SignaturesCPClassification(new LibLinearTCPClassification(), signMinHeight, signMaxHeight);
            // A user-supplied signatures generator replaces the default one before any data is
            // read, so that loading and signature generation use it.
            if (signaturesGenerator!=null)
                tcp.getSignaturesProblem().setSignaturesGenerator(signaturesGenerator);
            if (modelFileIn!=null) {
                // The encryption spec is only taken when the license allows encryption; otherwise
                // null is passed to the loader.
                EncryptionSpecification enc = null;
                if (license.canEncrypt())
                    enc = license.getEncryptionSpec();
                try {
                    log.info("\nLoading precomputed model..");

                    startTimer();
                    OSGiSaveableModel m = BNDLoader.loadModel(modelFileIn, enc);
                    // A loaded bundle of any other type than PrecomputedRegressionModel is
                    // reported as a faulty argument.
                    if (!(m instanceof PrecomputedRegressionModel))
                        ErrorReporter.fail("Parameter -m [--model] is not a precomputed model", ExitCode.FAULTY_ARGS);
                    // The precomputed records are merged into tcp; an empty result (zero records)
                    // is reported as a failed load.
                    tcp.join(m);
                    if (tcp.getProblem().getNumRecords()<=0)
                        ErrorReporter.fail("No precomputed model could be loaded", ExitCode.FAULTY_ARGS);
                    stopTimer();
                } catch (IllegalArgumentException ee) {
                    // IllegalArgumentException from loading is reported with its own message; the
                    // full stack trace goes only to the debug log.
                    log.debug("Exception loading assumed precomputed data", ee);
                    ErrorReporter.fail(ee.getMessage(), ExitCode.FAULTY_ARGS);
                }

                log.info("Finished loading precomputed model with "+tcp.getSignaturesProblem().getNumRecords()+" records");
            } else {
                // Reached only when no model file was given; the else branch repeats the either-or
                // check above.
                if (trainUri!=null) {
                    log.info("\nReading train file and performing signature generation..");

                    try {
                        startTimer();
                        // Parses the train file, generates signatures for each molecule and maps
                        // the response property onto the given labels.
                        tcp.fromChemFile(trainUri, property, labels);
                        stopTimer();
                    } catch (IllegalArgumentException | IOException | IllegalAccessException e) {
                        // Argument, IO and access errors keep their own message; any other
                        // exception is reported as a format or property-label problem with the
                        // train file.
                        log.debug("Exception in tcpTrain",e);
                        ErrorReporter.fail(e.getMessage(), ExitCode.FAULTY_ARGS);
                    } catch (Exception e) {
                        log.debug("Error parsing as ChemFile",e);
                        ErrorReporter.fail("Parameter -t [--trainfile] not in SMILES, JSON or SDF format, or wrong response property label", ExitCode.FAULTY_ARGS);
                    }
                } else {
                    ErrorReporter.fail("Parameter -t [--trainfile] or -m [--modelfile] must be given", ExitCode.FAULTY_ARGS);
                }
            }
            // The model implementation of a SignaturesCPClassification built with
            // LibLinearTCPClassification is cast to TCPSVMModel so the SVM flags can be applied.
            TCPSVMModel tcpSvm = (TCPSVMModel) tcp.getModelImpl();
            applyTcpSvmParams(tcpSvm);

            // Percentiles are only computed when a train file was read and percentiles is above
            // zero; with a precomputed model this step is skipped.
            if (trainUri!=null) {
                if (percentiles>0) {
                    log.info("\nComputing percentiles..");

                    startTimer();
                    // tcp is trained before computePercentiles reads the train file again.
                    tcp.train();
                    tcp.computePercentiles(trainUri, percentiles);
                    log.info("Finished");
                    stopTimer();
                }
            }
            // Name, version and category are written into the bundle metadata.
            tcp.setModelName(modelName);
            tcp.setModelVersion(modelVersion);
            tcp.setModelCategory(modelCategory);

            log.info("\nSaving model to file..");

            startTimer();
            try {
                // Encryption uses the license spec only if the license permits it; the encrypt
                // flag is passed to the writer regardless.
                EncryptionSpecification enc = null;
                if (license.canEncrypt())
                    enc = license.getEncryptionSpec();
                // train is called right before writing, so the saved bundle reflects the SVM
                // parameters applied above.
                tcp.train();
                // Writes the predictor bundle to modelFileOut through a temporary writer; any
                // exception here is reported as a program error.
                BundleWriter writer = BundleWriter.createTemporary();
                writer.writePredictorBundle(tcp, modelFileOut, encrypt, enc);
            } catch (Exception e) {
                log.debug("Exception while generatingOSGi for ACP",e);
                ErrorReporter.fail("Problem when generating OSGi plugin: "+e.getMessage(), ExitCode.PROGRAM_ERROR);
            }
            stopTimer();
            log.info("");
            return;
        } else {
            /*
             * Check parameters for ACP/CCP
             */
            if (!license.hasStandardOrProLicense())
                ErrorReporter.fail("Need a Standard or PRO License to run train", ExitCode.MISSING_PERMISSIONS);
            // ACP and CCP modes share the same either-or rule for -t and -m as TCP.
            if (trainUri==null && modelFileIn==null) ErrorReporter.fail("Parameter -t [--trainfile] or -m [--modelfile] must be given", ExitCode.FAULTY_ARGS);
            if (trainUri!=null && modelFileIn!=null) ErrorReporter.fail("Parameter -t [--trainfile] and -m [--modelfile] cannot be given together", ExitCode.FAULTY_ARGS);
            // Optional -pt (modelCacheUri) and -ct (outputUri) files must be readable before any
            // work starts.
            if (modelCacheUri!=null && !FileUtils2.isReadable(modelCacheUri)) ErrorReporter.fail("Parameter -pt could not successfully be read", ExitCode.FAULTY_ARGS);
            if (outputUri!=null && !FileUtils2.isReadable(outputUri)) ErrorReporter.fail("Parameter -ct could not successfully be read", ExitCode.FAULTY_ARGS);
            // ACP needs at least one model, while CCP needs at least two; for example nrModels 1
            // passes for cpType 1 but fails for cpType 3.
            if ((cpType==1 || cpType==2) && nrModels<=0) ErrorReporter.fail("Parameter -nr [--nr-models] must be at least 1 in ACP mode", ExitCode.FAULTY_ARGS);
            if ((cpType==3 || cpType==4) && nrModels<2) ErrorReporter.fail("Parameter -nr [--nr-models] must be at least 2 in CCP mode", ExitCode.FAULTY_ARGS);
            // The calibration ratio is an open interval: 0.2 passes, while 0 and 1 both fail.
            if (calibrationRatio>=1 || calibrationRatio<=0) ErrorReporter.fail("Parameter -cr [--calibration-ratio] must be in the range (0,1)", ExitCode.FAULTY_ARGS);
            // Regression modes (2 and 4) reject labels, classification-only nonconformity measures
            // and stratified sampling.
            if ((cpType==2 || cpType==4) && labels!=null) ErrorReporter.fail("Parameter -l [--labels] cannot be given in regression mode", ExitCode.FAULTY_ARGS);
            if ((cpType==2 || cpType==4) && nonconfMeasure instanceof NonconfMeasureClassification) ErrorReporter.fail("Parameter --nonconf-measure is a classification-specific measure", ExitCode.FAULTY_ARGS);
            if (trainUri!=null) {
                // Classification modes (1 and 3) need labels only when training from a file.
                if ((cpType==1 || cpType==3) && labels==null) ErrorReporter.fail("Missing parameter -l [--labels]", ExitCode.FAULTY_ARGS);
            }
            // Classification modes reject a regression-specific nonconformity measure.
            if ((cpType==1 || cpType==3) && nonconfMeasure instanceof NonconfMeasureRegression) ErrorReporter.fail("Parameter --nonconf-measure is a regression-specific measure", ExitCode.FAULTY_ARGS);
            if ((cpType==2 || cpType==4) && stratifiedSampling) ErrorReporter.fail("Parameter --stratified is only possible in classification problems", ExitCode.FAULTY_ARGS);

            setupOutputModel();

            // Dispatch by cpType; the boolean tells trainPredictor whether the run is CCP, and it
            // uses it in its debug message.
            if (cpType==1) { //ACP
                log.debug("running train in classification acp mode");
                trainPredictor(createClassification(), false);
            } else if (cpType==3) { //CCP
                log.debug("running train in classification ccp mode");
                trainPredictor(createClassification(), true);
            } else if (cpType==2) { //ACP Regression
                log.debug("running train in regression acp mode");
                trainPredictor(createRegression(), false);
            } else if (cpType==4) { //CCP Regression
                log.debug("running train in regression ccp mode");
                trainPredictor(createRegression(), true);
            } else {
                // Any cpType other than 1 to 5 is reported as a program error rather than a faulty
                // argument.
                log.debug("cptype="+cpType+" not recognized. failing training");
                ErrorReporter.fail("cptype="+cpType+" not recognized", ExitCode.PROGRAM_ERROR);
            }
        }
    }



    /**
     * Shared ACP/CCP training for a predictor built by the caller: load data, apply SVM and
     * sampling settings, train, compute optional percentiles and save.
     */
    private static void trainPredictor(SignaturesPredictor predictor, boolean ccp) throws Exception {
        // Precomputed path: same type and non-empty checks as the TCP branch.
        if (modelFileIn!=null) {
            EncryptionSpecification enc = null;
            if (license.canEncrypt())
                enc = license.getEncryptionSpec();
            try {
                log.info("\nLoading precomputed model..");

                startTimer();
                OSGiSaveableModel m = BNDLoader.loadModel(modelFileIn, enc);
                if (!(m instanceof PrecomputedRegressionModel))
                    ErrorReporter.fail("Parameter -m [--model] is not a precomputed model", ExitCode.FAULTY_ARGS);
                predictor.join(m);
                if (predictor.getProblem().getNumRecords()<=0)
                    ErrorReporter.fail("No precomputed model could be loaded", ExitCode.FAULTY_ARGS);
                stopTimer();
            } catch (IllegalArgumentException ee) {
                log.debug("Exception loading assumed precomputed data", ee);
                ErrorReporter.fail(ee.getMessage(), null);
            }

            log.info("Finished loading precomputed model with "+predictor.getSignaturesProblem().getNumRecords()+" records");
        } else {
            if (trainUri!=null) {
                log.info("\nReading train file and performing signature generation..");

                try {
                    startTimer();
                    // labels decides the cast: run forbids labels in regression modes and requires
                    // them for classification when a train file is given, so non-null labels mean
                    // a classification predictor here.
                    if (labels!=null) {
                        ((SignaturesCPClassification)predictor).fromChemFile(trainUri, property, labels);
                    } else {
                        ((SignaturesCPRegression)predictor).fromChemFile(trainUri, property);
                    }
                    stopTimer();
                } catch (IllegalArgumentException | IOException | IllegalAccessException e) {
                    log.debug("Exception in acpTrain",e);
                    ErrorReporter.fail(e.getMessage(), ExitCode.FAULTY_ARGS);
                } catch (Exception e) {
                    log.debug("Error parsing as ChemFile",e);
                    ErrorReporter.fail("Parameter -t [--trainfile] not in SMILES or SDF format, or wrong response property label", ExitCode.FAULTY_ARGS);
                }
                // An optional proper-train file adds its records to the same problem, tagged
                // MODELING_EXCLUSIVE.
                if (modelCacheUri!=null) {
                    log.info("\nReading proper-train file and performing signature generation..");

                    try {
                        startTimer();
                        if (labels!=null) {
                            ((SignaturesCPClassification)predictor).getSignaturesProblem().fromChemFile(modelCacheUri, property, labels, Problem.RecordType.MODELING_EXCLUSIVE);
                        } else {
                            ((SignaturesCPRegression)predictor).getSignaturesProblem().fromChemFile(modelCacheUri, property, Problem.RecordType.MODELING_EXCLUSIVE);
                        }
                        stopTimer();
                    } catch (IllegalArgumentException| IOException e) {
                        log.debug("Exception in acpTrain",e);
                        ErrorReporter.fail(e.getMessage(), ExitCode.FAULTY_ARGS);
                    } catch (Exception e) {
                        log.debug("Error parsing as ChemFile",e);
                        ErrorReporter.fail("Parameter -pt [--proper-trainfile] not in SMILES or SDF format, or wrong response property label", ExitCode.FAULTY_ARGS);
                    }
                }
                // An optional calibration-train file adds its records to the same problem, tagged
                // CALIBRATION_EXCLUSIVE.
                if (outputUri!=null) {
                    log.info("\nReading calibration-train file and performing signature generation..");

                    try {
                        startTimer();
                        if (labels!=null) {
                            ((SignaturesCPClassification)predictor).getSignaturesProblem().fromChemFile(outputUri, property, labels, Problem.RecordType.CALIBRATION_EXCLUSIVE);
                        } else {
                            ((SignaturesCPRegression)predictor).getSignaturesProblem().fromChemFile(outputUri, property, Problem.RecordType.CALIBRATION_EXCLUSIVE);
                        }
                        stopTimer();
                    } catch (IllegalArgumentException| IOException e) {
                        log.debug("Exception in acpTrain",e);
                        ErrorReporter.fail(e.getMessage(), ExitCode.FAULTY_ARGS);
                    } catch (Exception e) {
                        log.debug("Error parsing as ChemFile",e);
                        ErrorReporter.fail("Parameter -ct [--calibration-trainfile] not in SMILES or SDF format, or wrong response property label", ExitCode.FAULTY_ARGS);
                    }
                }
            } else {
                ErrorReporter.fail("Parameter -t [--trainfile] or -m [--modelfile] must be given", ExitCode.FAULTY_ARGS);
            }
        }
        // Both ACP and CCP predictors are reached through ACPModel to get the ICP implementation,
        // which is cast to ICPSVMModel so the SVM flags can be applied.
        ICPSVMModel svm = (ICPSVMModel) ((ACPModel)predictor.getPredictionModel()).getICPImplementation();
        applySvmParams(svm);
        // Stratified sampling is only set on classification models, again selected by non-null
        // labels.
        if (labels!=null)
            ((CPClassificationModel)predictor.getPredictionModel()).setUseStratifiedSampling(stratifiedSampling);
        log.info("");
        startTimer();
        try {
            log.debug("Starting train");
            // Training runs after all data sources are loaded; IllegalArgumentException and
            // IllegalAccessException are reported, while other exceptions propagate out of the
            // method.
            predictor.train();
        } catch (IllegalArgumentException|IllegalAccessException e) {
            log.debug("Exception running train in "+(ccp?"CCP":"ACP")+" mode",e);
            ErrorReporter.fail(e.getMessage(), ExitCode.PROGRAM_ERROR);
        }
        stopTimer();

        // Percentiles need the train file, so they are skipped when training from a precomputed
        // model.
        if (trainUri!=null) {
            if (percentiles>0) {
                log.info("\nComputing percentiles..");
                startTimer();
                predictor.computePercentiles(trainUri, percentiles);
                log.info("Finished");
                stopTimer();
            }
        }

        // Metadata is set after training and before the bundle is written.
        predictor.setModelName(modelName);
        predictor.setModelVersion(modelVersion);
        predictor.setModelCategory(modelCategory);

        log.info("\nSaving model to file..");
        startTimer();
        try {
            // As in the TCP path, the encryption spec comes from the license only when it allows
            // encryption.
            EncryptionSpecification enc = null;
            if (license.canEncrypt())
                enc = license.getEncryptionSpec();
            // Any failure while writing the bundle is reported as a program error including the
            // exception message.
            BundleWriter writer = BundleWriter.createTemporary();
            writer.writePredictorBundle(predictor, modelFileOut, encrypt, enc);
        } catch (Exception e) {
            log.debug("Exception while generatingOSGi for ACP",e);
            ErrorReporter.fail("Problem when generating OSGi plugin: "+e.getMessage(), ExitCode.PROGRAM_ERROR);
        }
        stopTimer();
        log.info("");
    }
}

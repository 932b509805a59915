/*
 * Holds the command-line settings as mutable static fields that a parser fills in, and turns them
 * into actions and model objects. reset puts every field into a known starting state. execute then
 * loads the license, logs the settings and hands control to the first command whose flag is set.
 * The command classes rely on the protected helpers here: initOutputter builds the results writer,
 * createClassification and createRegression build new conformal models, createTcpPredictor builds
 * and trains a TCP model, loadPredictor reads a saved model, and setupOutputModel picks the file a
 * trained model is written to. Because all state is static, settings persist between runs in the
 * same JVM until reset is called again.
 */
package com.rennevik.modeling.app.cli;

import com.rennevik.util.Statistics;
import com.rennevik.bloom.IColorGradient;
import com.rennevik.modeling.DefaultSeeds;
import com.rennevik.modeling.OSGiSaveableModel;
import com.rennevik.modeling.SeedGenerator;
import com.rennevik.modeling.app.AppDefaults;
import com.rennevik.modeling.app.ExitCode;
import com.rennevik.modeling.app.output.ErrorReporter;
import com.rennevik.modeling.app.output.ResultsOutputter;
import com.rennevik.modeling.cheminf.SignaturesCPClassification;
import com.rennevik.modeling.cheminf.SignaturesCPRegression;
import com.rennevik.modeling.cheminf.SignaturesPredictor;
import com.rennevik.modeling.cheminf.signatures.SignaturesGenerator;
import com.rennevik.modeling.commons.Diagnostics;
import com.rennevik.modeling.commons.FileUtils2;
import com.rennevik.modeling.commons.ModelVersion;
import com.rennevik.modeling.commons.Stopwatch;
import com.rennevik.modeling.commons.auth.InvalidLicenseException;
import com.rennevik.modeling.commons.auth.License;
import com.rennevik.modeling.commons.auth.LicenseChecker;
import com.rennevik.modeling.commons.auth.LicenseLoader;
import com.rennevik.modeling.encryption.EncryptionSpecification;
import com.rennevik.modeling.gridsearch.GridSearch;
import com.rennevik.modeling.io.bndTools.BNDLoader;
import com.rennevik.modeling.io.bndTools.LabeledPrecomputedModel;
import com.rennevik.modeling.io.bndTools.PrecomputedRegressionModel;
import com.rennevik.modeling.io.chemreader.ChemFileParserUtils;
import com.rennevik.modeling.ml.cp.CPClassificationModel;
import com.rennevik.modeling.ml.cp.acp.ACPClassification;
import com.rennevik.modeling.ml.cp.acp.ACPClassifier;
import com.rennevik.modeling.ml.cp.acp.ACPRegression;
import com.rennevik.modeling.ml.cp.acp.ACPRegressionImpl;
import com.rennevik.modeling.ml.cp.icp.ICPSVMModel;
import com.rennevik.modeling.ml.cp.icp.LibLinearIcpClassification;
import com.rennevik.modeling.ml.cp.icp.LibLinearIcpRegression;
import com.rennevik.modeling.ml.cp.icp.LibSvmClassificationICP;
import com.rennevik.modeling.ml.cp.icp.LibSvmRegressionICP;
import com.rennevik.modeling.ml.cp.nonconf.NonconfMeasure;
import com.rennevik.modeling.ml.cp.nonconf.NonconfMeasureClassification;
import com.rennevik.modeling.ml.cp.nonconf.NonconfMeasureRegression;
import com.rennevik.modeling.ml.cp.tcp.LibLinearTCPClassification;
import com.rennevik.modeling.ml.cp.tcp.TCPModel;
import com.rennevik.modeling.ml.cp.tcp.TCPSVMModel;
import com.rennevik.modeling.sparsepredictor.SparseModelPredictor;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.javatuples.Triplet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All settings are static and the field declarations have no initializers, so until reset runs
 * they hold Java defaults (false, null, 0). These differ from the values reset assigns, such as
 * signature heights 1 to 3, 400 by 400 images, failFastAggregate true and a seed generator from
 * DefaultSeeds.
 */
public class CliSettings {
    private static final Logger log = LoggerFactory.getLogger(CliSettings.class);

    // What action to perform (only the first one set is run)
    public static boolean precompute;
    /**
     * execute tests these flags in the order generateSignatures, train, predict, validate,
     * gridSearch, crossValidate, precompute, aggregate, fastAggregate, not in declaration order.
     * When several are set, that order decides which command runs.
     */
    public static boolean generateSignatures;
    public static boolean train;
    public static boolean predict;
    public static boolean crossValidate;
    /**
     * Besides selecting the tuning command, this flag makes execute log betaRange, costRange and
     * gammaRange.
     */
    public static boolean gridSearch;
    public static boolean aggregate;
    public static boolean fastAggregate;
    public static boolean validate;

    // I/O
    public static URI predictUri;
    public static URI trainUri;
    public static URI modelCacheUri;
    public static URI outputUri;
    /**
     * Read by loadPredictor and createTcpPredictor. In TCP mode it may hold either a trained TCP
     * model or precomputed labeled data that is joined into a fresh model.
     */
    public static URI modelFileIn;
    /**
     * setupOutputModel requires exactly one of modelFileOut and modelOutDir. In the directory case
     * it assigns the chosen file here, so after that call this field alone names the target.
     */
    public static File modelFileOut;
    public static String modelOutDir;
    public static File imageFile;
    public static File outputFile;

    // Signatures
    public static String property;
    /**
     * Passed as start and end height to every signatures model built in this class. reset sets
     * them to 1 and 3.
     */
    public static Integer signMinHeight;
    public static Integer signMaxHeight;
    public static SignaturesGenerator signaturesGenerator;
    /**
     * For ACP/CCP prediction this must be null, because loadPredictor takes the labels from the
     * model. In TCP mode it must hold at least two entries, or it is replaced by the loaded
     * model's labels.
     */
    public static List<String> labels;

    // Type classification/regression and modeling method
    public static Integer cpType;
    /**
     * Integer codes compared with int literals across this class, which unboxes them, so they must
     * hold values where those tests run. method 1 selects LIBLINEAR and 2 LIBSVM. cpType 1 and 3
     * build aggregated and cross-conformal classification, 2 and 4 do the same for regression, and
     * 6 is refused in execute.
     */
    public static Integer method;

    // General properties
    public static boolean debug;
    public static boolean trace;
    public static boolean dryRun;
    public static boolean time;

    // License
    public static URI licenseFile;
    public static URI encryptLicenseFile;
    public static License license;
    /**
     * Passed to LicenseLoader together with the license streams. execute logs only whether it is
     * set, not its value.
     */
    public static String yubiPin;

    // Parameters
    public static String smiles;
    public static Integer nrModels;
    /**
     * Used only by the aggregated builders (cpType 1 and 2); the cross-conformal builders take
     * nrModels alone.
     */
    public static Double calibrationRatio;
    public static boolean stratifiedSampling;
    public static List<Double> confidences;
    public static String modelName;
    public static ModelVersion modelVersion;
    public static String modelCategory;
    public static boolean encrypt;
    public static boolean compress;
    public static int defaultSetting;
    public static List<Double> distances;
    public static int percentiles;
    public static boolean predictSignificantSignature;

    // Cross-validation
    public static int cvFolds;
    public static double cvConfidence;
    public static double cvCalibration;

    // Output
    public static int outputFormat;
    public static boolean printInChI;
    /**
     * Null after reset until initOutputter assigns it.
     */
    public static ResultsOutputter resultsOutputter;

    // Image mode related
    public static boolean depictMode;
    public static IColorGradient colorGradient;
    public static boolean imageEnabled;
    public static boolean depictAtomNumbers;
    public static Color atomNumbersColor;
    public static boolean colorSignificantSignatureOnly;

    /**
     * Image width and height, both 400 after reset.
     */
    public static int imageHeight;
    public static int imageWidth;

    // User-set values
    public static Double userSetCost;
    /**
     * A null or NaN value leaves the model's own parameter unchanged (see applySvmParams). Gamma
     * is applied only to ICP models, never to TCP models.
     */
    public static Double userSetGamma;
    public static Double userSetEpsilon;
    public static Double userSetP;
    /**
     * Shared by both problem types but must match the one being built: createClassification
     * accepts only NonconfMeasureClassification, and createRegression accepts only
     * NonconfMeasureRegression.
     */
    public static NonconfMeasure nonconfMeasure;

    // gridsearch
    public static GridSearch.OptimizationType optimizationType;
    public static Triplet<Integer,Integer,Integer> gammaRange;
    public static Triplet<Integer,Integer,Integer> costRange;
    public static List<Double> betaRange;

    // Aggregate
    public static boolean printAll;
    public static Integer aggregateModelType;
    public static List<String> modelsToAggregate;
    /**
     * Starts as true after reset, unlike the other aggregate flags, which start false or null.
     */
    public static boolean failFastAggregate;
    public static String aggregateOutputName;

    // other settings
    public static boolean printPredictions;
    /**
     * Set from DefaultSeeds in reset and handed to every model that createClassification or
     * createRegression builds; TCP models built here do not receive it.
     */
    public static SeedGenerator seedGenerator;

    /**
     * Resets all settings to default values.
     */
    public static void reset() {
        // Clears the license checker's state before the fields are reset. execute calls it again
        // after the command returns, so license state from one run does not carry into the next.
        LicenseChecker.reset();

        precompute = false;
        generateSignatures = false;
        train = false;
        predict = false;
        crossValidate = false;
        gridSearch = false;
        aggregate = false;
        fastAggregate = false;
        validate = false;

        predictUri = null;
        trainUri = null;
        modelCacheUri = null;
        outputUri = null;
        modelFileIn = null;
        modelFileOut = null;
        imageFile = null;
        outputFile = null;
        modelOutDir = null;

        property = null;
        signMinHeight = 1;
        signMaxHeight = 3;
        signaturesGenerator = null;
        labels = null;

        cpType = null;
        method = null;

        debug = false;
        trace = false;
        time = false;
        dryRun = false;
        encrypt = false;
        compress = false;

        smiles = null;
        nrModels = null;
        calibrationRatio = null;
        stratifiedSampling = false;
        confidences = null;
        licenseFile = null;
        encryptLicenseFile = null;
        modelName = null;
        modelVersion = null;
        modelCategory = null;
        distances = null;
        percentiles = 0;
        predictSignificantSignature = false;
        license = null;
        yubiPin = null;

        outputFormat = -1;

        cvFolds = 0;
        cvConfidence = -1;
        cvCalibration = 0;

        printInChI = false;

        resultsOutputter = null;

        optimizationType = null;

        depictMode = false;
        colorGradient = null;
        imageEnabled = false;
        depictAtomNumbers = false;
        atomNumbersColor = Color.BLUE;
        colorSignificantSignatureOnly = false;

        imageHeight = 400;
        imageWidth = 400;

        userSetCost = null;
        userSetGamma = null;
        userSetEpsilon = null;
        userSetP = null;
        nonconfMeasure = null;

        gammaRange = null;
        costRange = null;
        betaRange = null;

        printAll = false;
        aggregateModelType = null;
        modelsToAggregate = null;
        failFastAggregate = true;
        aggregateOutputName = null;

        printPredictions = false;
        seedGenerator = DefaultSeeds.getSeedGenerator();
    }
    
    /**
     * Reads the license, logs the settings and runs the selected command.
     * 
     * @throws Exception
     */
    public static void execute() throws Exception {
        log.info("");
        // read the license
        if (licenseFile == null) {
            // A license is required for every command, so this check runs before any logging of
            // parameters or dispatch.
            ErrorReporter.exitWithError("Missing parameter --license", ExitCode.MISSING_PERMISSIONS);
        }
        try {
            // With --encrypt and a separate encryption license, both streams go to the loader.
            // Otherwise only the main license file is read, and the encrypt check below then
            // depends on that license alone.
            if (encrypt && encryptLicenseFile != null) {
                license = LicenseLoader.load(FileUtils2.open(licenseFile), FileUtils2.open(encryptLicenseFile), yubiPin);
            } else {
                license = LicenseLoader.load(FileUtils2.open(licenseFile), yubiPin);
            }
        } catch (IOException e) {
            // An unreadable file and a rejected license both exit with FAULTY_ARGS; only the
            // message differs.
            ErrorReporter.exitWithError("Could not read the license file(s)", ExitCode.FAULTY_ARGS);
        } catch (IllegalArgumentException | InvalidLicenseException e) {
            ErrorReporter.exitWithError(e.getMessage(), ExitCode.FAULTY_ARGS);
        }

        // Set license restrictions
        if (encrypt && !license.supportsEncryption()) {
            // This is checked after loading because the loaded license object decides whether
            // encryption is permitted.
            ErrorReporter.exitWithError("Parameter --encrypt is given but the given encrypt-license does not support encryption", ExitCode.MISSING_PERMISSIONS);
        }

        // Print feedback, debug, startup etc.
        if (licenseFile != null) {
            log.info("Running with " + license.getTypeName() + " license: " + license.getHolder().getDisplayName());
        }
        if (encryptLicenseFile != null) {
            log.info("Encrypting to " + license.getTypeName() + " license: " + license.getHolder().getDisplayName());
        }

        log.debug("Parameter debug=" + debug);
        log.debug("Parameter trace=" + trace);
        log.debug("Parameter time=" + time);

        log.debug("Parameter train=" + train);
        log.debug("Parameter predict=" + predict);
        log.debug("Parameter precompute=" + precompute);
        log.debug("Parameter gensign=" + generateSignatures);
        log.debug("Parameter validate=" + validate);
        log.debug("Parameter aggregate=" + aggregate);
        log.debug("Parameter fastAggregate=" + fastAggregate);

        log.debug("Parameter cptype=" + cpType);
        log.debug("Parameter method=" + method);
        log.debug("Parameter nrModels=" + nrModels);
        log.debug("Parameter cvFolds=" + cvFolds);
        log.debug("Parameter cvConfidence=" + cvConfidence);
        log.debug("Parameter calibrationRatio=" + calibrationRatio);
        log.debug("Parameter stratifiedSampling=" + stratifiedSampling);
        log.debug("Parameter outputFormat=" + outputFormat);
        log.debug("Parameter printInChI=" + printInChI);

        log.debug("Parameter trainFile=" + trainUri);
        log.debug("Parameter predictFile=" + predictUri);
        log.debug("Parameter modelFileIN=" + modelFileIn);
        log.debug("Parameter modelFileOUT=" + modelFileOut);
        log.debug("Parameter imageFile=" + imageFile);
        log.debug("Parameter licenseFile=" + licenseFile);
        log.debug("Parameter encryptLicenseFile=" + encryptLicenseFile);
        log.debug("Parameter outputFile=" + outputFile);
        log.debug("Parameter smiles=" + smiles);
        log.debug("Parameter sign_min_height=" + signMinHeight);
        log.debug("Parameter sign_max_height=" + signMaxHeight);
        log.debug("Parameter signaturesGenerator=" + (signaturesGenerator != null ? signaturesGenerator.getClass() : "default"));
        log.debug("Parameter labels=" + labels);
        log.debug("Parameter property=" + property);
        log.debug("Parameter distance=" + distances);
        log.debug("Parameter confidences=" + confidences);
        log.debug("Parameter predictSignificantSignature=" + predictSignificantSignature);
        log.debug("Parameter encrypt=" + encrypt);
        // Reports only whether a non-empty PIN is present, so the PIN itself does not reach the
        // log.
        log.debug("Parameter yubiPIN=" + ((yubiPin != null && !yubiPin.isEmpty()) ? "set" : "not set"));
        log.debug("Parameter compress=" + compress);
        log.debug("Parameter modelName=" + modelName);
        log.debug("Parameter modelVersion=" + modelVersion);
        log.debug("Parameter modelCategory=" + modelCategory);
        log.debug("Parameter aggregateModelType=" + aggregateModelType);
        log.debug("Parameter modelsToAggregate=" + modelsToAggregate);
        log.debug("Parameter failFastAggregate=" + failFastAggregate);

        if (gridSearch) {
            log.debug("Parameter betaRange=" + betaRange);
            log.debug("Parameter costRange=" + costRange);
            log.debug("Parameter gammaRange=" + gammaRange);
        }
        if (depictMode) {
            log.debug("Parameter colorSignificantSignatureOnly=" + colorSignificantSignatureOnly);
            log.debug("Parameter imageWidth=" + imageWidth + ", imageHeight=" + imageHeight);
            log.debug("Parameter depictAtomNumbers=" + depictAtomNumbers);
            log.debug("Parameter atomNumbersColor=" + atomNumbersColor);
        }
        log.debug("Parameter userSetCOST=" + userSetCost);
        log.debug("Parameter userSetGAMMA=" + userSetGamma);

        // set debug logging if set
        if (debug) {
            Diagnostics.enableDebugLogging();
        }
        if (trace) {
            Diagnostics.enableTraceLogging();
        }

        // cp type requested (6 = TCP regression)
        if (cpType == 6) {
            // cpType 6 is refused here, before any command runs.
            ErrorReporter.exitWithError("TCP Regression is not yet available.", ExitCode.FAULTY_ARGS);
        }

        if (generateSignatures) {
            SignatureCommand.run();
        } else if (train) {
            TrainCommand.run();
        } else if (predict) {
            PredictCommand.run();
        } else if (validate) {
            ValidateCommand.run();
        } else if (gridSearch) {
            TuneCommand.run();
        } else if (crossValidate) {
            CrossValidateCommand.run();
        } else if (precompute) {
            PrecomputeCommand.run();
        } else if (aggregate) {
            AggregateCommand.run();
        } else if (fastAggregate) {
            FastAggregateCommand.run();
        } else {
            // Reached only when none of the nine command flags is set.
            ErrorReporter.exitWithError("No main command given", ExitCode.FAULTY_COMMAND);
        }
        // Clears license state after a normal return. If the command throws, this line is skipped
        // and the state remains until the next reset.
        LicenseChecker.reset();
    }

    /**
     * Creates an instance of the results outputter (creates a new file)
     */
    protected static void initOutputter() {
        // check pre-requisites
        if (outputFile != null) {
            // Only a missing parent directory chain is created; the output file itself is left to
            // the outputter.
            File parent = outputFile.getParentFile();
            if (parent != null) {
                if (!parent.exists()) {
                    try {
                        FileUtils.forceMkdir(parent);
                    } catch (IOException e) {
                        ErrorReporter.exitWithError("Could not create parent folders to outputfile: " + e.getMessage(), ExitCode.PROGRAM_ERROR);
                    }
                }
            }
        }
        // Stays null unless SMILES output is written for a prediction file. In every other case
        // the outputter receives no column list.
        List<String> properties = null;
        // 2 = SMILES output format
        if (outputFormat == 2 && predictUri != null) {
            // don't know what properties will be in predictUri, so read the header
            try {
                // The column list starts with the property names found in the prediction file, and
                // the result columns are appended after them.
                properties = ChemFileParserUtils.findProperties(predictUri);
            } catch (IOException e) {
                log.debug("Could not parse the predictfile for getting all properties, just using the default SMILES_PROPERTY in output");
                // Wrapped in an ArrayList because the list is appended to below. A bare
                // Arrays.asList list is fixed-size, and add would throw
                // UnsupportedOperationException.
                properties = new ArrayList<>(Arrays.asList("SMILES"));
            }
            if (generateSignatures) {
                properties.add("Generated Signatures");
            } else {
                // 1, 3 and 5 are the classification cp types
                if (cpType == 1 || cpType == 3 || cpType == 5) {
                    properties.add("P-values");
                    if (confidences != null && confidences.size() > 0) {
                        for (double c : confidences) {
                            properties.add(Statistics.classificationConfidenceName(c));
                        }
                    }
                } else {
                    if (confidences != null && confidences.size() > 0) {
                        for (double c : confidences) {
                            // Example: regression with confidences [0.8, 0.9] adds lower(0.8),
                            // upper(0.8), lower(0.9), upper(0.9), that is, four columns paired per
                            // confidence.
                            properties.add(Statistics.regressionLowerName(c));
                            properties.add(Statistics.regressionUpperName(c));
                        }
                    }
                    // Predicted value is added only when distances are given, followed by one
                    // column per distance.
                    if (distances != null) {
                        properties.add("Predicted value");
                        for (double d : distances) {
                            properties.add(Statistics.distanceName(d));
                        }
                    }
                }
            }
            // These columns are appended whatever the cpType, and also during signature
            // generation.
            if (predictSignificantSignature) {
                properties.add("Significant Signature");
                properties.add("Significant Signature Height");
                properties.add("Atom values");
            }
            if (printInChI) {
                properties.add("InChIKey");
                properties.add("InChI");
            }
        }

        try {
            ResultsOutputter.OutputFormat format = null;
            // Any code outside 1 to 4, including the reset value -1, falls through to the error
            // branch with format still null.
            if (outputFormat == 3) {
                format = ResultsOutputter.OutputFormat.SDF_V2000;
            } else if (outputFormat == 2) {
                format = ResultsOutputter.OutputFormat.SMILES;
            } else if (outputFormat == 1) {
                format = ResultsOutputter.OutputFormat.JSON;
            } else if (outputFormat == 4) {
                format = ResultsOutputter.OutputFormat.SDF_V3000;
            } else {
                ErrorReporter.exitWithError("Output format not accepted", ExitCode.FAULTY_ARGS);
            }
            // Signature generation uses its own outputter variant. Both variants receive the same
            // file, compression flag, format and column list.
            if (generateSignatures) {
                resultsOutputter = ResultsOutputter.getGenSignInstance(outputFile, compress, format, properties);
            } else {
                resultsOutputter = ResultsOutputter.getInstance(outputFile, compress, format, properties);
            }
        } catch (IOException e) {
            log.debug("Exception trying to get ResultsOutputter instance", e);
            ErrorReporter.exitWithError("Could not initialize the results-printer: " + e.getMessage(), ExitCode.PROGRAM_ERROR);
        }

    }

    /**
     * 
     * Checks the value of the setting objects method and cptype
     * and returns the corresponding SignaturesCPClassification object
     * @return A new SignaturesCPClassification object instantiated with classifications
     * @throws IllegalAccessException 
     */
    protected static SignaturesCPClassification createClassification() throws IllegalAccessException {
        
        // STEP 1: Get the classification model depending on parameters (method 1 = liblinear, 2 = libsvm)
        ACPClassification problem = null;
        // Only four pairs of method and cpType are accepted; any other pair, including a
        // regression cpType, ends in the error branch. Aggregated models also take
        // calibrationRatio, while cross-conformal models take only nrModels.
        if (method == 1 && cpType == 1) {
            problem = ACPClassifier.createAggregated(new LibLinearIcpClassification(), nrModels, calibrationRatio);
            log.debug("Using LIBLINEAR as ACP-Classification implementation");
        } else if (method == 1 && cpType == 3) {
            problem = ACPClassifier.createCrossConformal(new LibLinearIcpClassification(), nrModels);
            log.debug("Using LIBLINEAR as CCP-Classification implementation");
        } else if (method == 2 && cpType == 1) {
            problem = ACPClassifier.createAggregated(new LibSvmClassificationICP(), nrModels, calibrationRatio);
            log.debug("Using LIBSVM as ACP-Classification implementation");
        } else if (method == 2 && cpType == 3) {
            problem = ACPClassifier.createCrossConformal(new LibSvmClassificationICP(), nrModels);
            log.debug("Using LIBSVM as CCP-Classification implementation");
        } else {
            log.debug("Was given modelingMethod: " + method + " which is not defined, exiting..");
            ErrorReporter.exitWithError("modelingMethod not supported: " + method, null);
        }

        // STEP 2: Apply the nonconformity measure
        if (nonconfMeasure != null) {
            // The measure field serves both problem types, so its runtime class is checked before
            // it is cast to the classification type.
            if (!(nonconfMeasure instanceof NonconfMeasureClassification)) {
                ErrorReporter.exitWithError("Parameter --nonconf-measure was a regression-specific measure", ExitCode.FAULTY_ARGS);
            }
            log.debug("setting nonconformity-measure: " + nonconfMeasure.getInfo());
            problem.setNonconfMeasure((NonconfMeasureClassification)nonconfMeasure);
        }

        // STEP 3: Set seed and other settings
        problem.setSeedGenerator(seedGenerator);

        // STEP 4: Join/connect the ACP prediction model with signatures prediction model
        SignaturesCPClassification object = new SignaturesCPClassification(problem, signMinHeight, signMaxHeight);
        // Only a generator chosen explicitly replaces the one the signatures problem already has.
        if (signaturesGenerator != null) {
            object.getSignaturesProblem().setSignaturesGenerator(signaturesGenerator);
        }

        // STEP 5: return the final joined object
        return object;
    }

    /**
     * 
     * Checks the value of the setting objects method and cptype
     * and returns the corresponding SignaturesCPRegression object
     * @return A new SignaturesCPRegression object
     * @throws IllegalAccessException 
     */
    protected static SignaturesCPRegression createRegression() throws IllegalAccessException {
        
        // STEP 1: Get the regression model depending on parameters (method 1 = liblinear, 2 = libsvm)
        ACPRegression regModel = null;
        // Mirrors createClassification for cpType 2 (aggregated, with calibrationRatio) and cpType
        // 4 (cross-conformal). Classification cpTypes are rejected in the else branch.
        if (method == 1 && cpType == 2) {
            regModel = ACPRegressionImpl.createACP(new LibLinearIcpRegression(), nrModels, calibrationRatio);
            log.debug("Using LIBLINEAR as ACP-Regression implementation");
        } else if (method == 1 && cpType == 4) {
            regModel = ACPRegressionImpl.createCCP(new LibLinearIcpRegression(), nrModels);
            log.debug("Using LIBLINEAR as CCP-Regression implementation");
        } else if (method == 2 && cpType == 2) {
            regModel = ACPRegressionImpl.createACP(new LibSvmRegressionICP(), nrModels, calibrationRatio);
            log.debug("Using LIBSVM as ACP-Regression implementation");
        } else if (method == 2 && cpType == 4) {
            regModel = ACPRegressionImpl.createCCP(new LibSvmRegressionICP(), nrModels);
            log.debug("Using LIBSVM as CCP-Regression implementation");
        } else {
            log.debug("Was given modelingMethod: " + method + " which is not defined, exiting..");
            ErrorReporter.exitWithError("modelingMethod not supported: " + method, ExitCode.FAULTY_ARGS);
        }

        // STEP 2: Apply the nonconformity measure
        if (nonconfMeasure != null) {
            // The same type guard as for classification, reversed: a classification measure is
            // rejected before the cast.
            if (!(nonconfMeasure instanceof NonconfMeasureRegression)) {
                ErrorReporter.exitWithError("Parameter --nonconf-measure was a classification-specific measure", ExitCode.FAULTY_ARGS);
            }
            log.debug("setting nonconformity-measure: " + nonconfMeasure.getInfo());
            regModel.setNonconfMeasure((NonconfMeasureRegression)nonconfMeasure);
        }
        
        // STEP 3: Set seed and other settings
        regModel.setSeedGenerator(seedGenerator);
        
        // STEP 4: Join/connect the ACP prediction model with signatures prediction model
        SignaturesCPRegression object = new SignaturesCPRegression(regModel, signMinHeight, signMaxHeight);
        if (signaturesGenerator != null) {
            object.getSignaturesProblem().setSignaturesGenerator(signaturesGenerator);
        }
        
        // STEP 5: return the final joined object
        return object;
    }

    /**
     * Loads the model given by {@link #modelFileIn} and checks that it fits the requested mode
     * @return the loaded predictor
     * @throws Exception
     */
    protected static SignaturesPredictor loadPredictor(boolean classification) throws Exception {
        // Stays null unless one of the two accepted branches below matches; every other outcome
        // goes to exitWithError.
        SignaturesPredictor signaturesModel = null;
        if (modelFileIn == null) {
            ErrorReporter.exitWithError("Missing parameter -m [--modelfile]", ExitCode.FAULTY_ARGS);
        }
        // Labels must not come from the command line here, because the ACP/CCP classification
        // branch overwrites them with the loaded model's labels.
        if (labels != null) {
            ErrorReporter.exitWithError("Parameter -l [--labels] can only be given when predicting TCP", ExitCode.FAULTY_ARGS);
        }
        // Example: cpType 2 with confidences null and distances an empty list fails. Either list
        // with one entry is enough. cpType 1 and 3 skip this check.
        if ((cpType == 4 || cpType == 2) && (confidences == null || confidences.size() <= 0) && (distances == null || distances.size() <= 0)) {
            ErrorReporter.exitWithError("Parameter -co [--confidences] and/or -di [--distances] must be given running in " + (cpType == 4 ? "ccp" : "acp")
                    + " mode", ExitCode.FAULTY_ARGS);
        }
        EncryptionSpecification encSpec1 = null;
        // Only a license that supports encryption supplies a key specification; otherwise the
        // loader receives null.
        if (license.supportsEncryption()) {
            encSpec1 = license.getEncryptionSpecification();
        }
        // read model from uri
        OSGiSaveableModel modelPersister;
        log.info("");
        try {
            modelPersister = BNDLoader.loadModel(modelFileIn, encSpec1);
        } catch (InvalidKeyException e) {
            log.debug("Exception (encryption) loading model", e);
            if (encSpec1 != null) {
                ErrorReporter.exitWithError("Parameter --license was not the license used for encrypting the given model", ExitCode.FAULTY_ARGS);
            } else {
                ErrorReporter.exitWithError("Parameter -m [--modelfile] was encrypted, the license given to --license does not support encryption", ExitCode.FAULTY_ARGS);
            }
            // Assigned so that modelPersister is definitely assigned, for the compiler, on this
            // path.
            modelPersister = null;
        } catch (Exception e) {
            log.debug("Exception loading model", e);
            ErrorReporter.exitWithError(e.getMessage(), ExitCode.FAULTY_ARGS);
            modelPersister = null;
        }
        // A model is accepted only when the requested mode matches its type and the inner model is
        // the aggregated/cross-conformal implementation. The later branches name the mismatch
        // found. Because the mode checks come first, a TCP classification model loaded in
        // regression mode reports the classification mismatch.
        if (classification && modelPersister instanceof SignaturesCPClassification && ((SignaturesCPClassification) modelPersister).getPredictionModel() instanceof ACPClassifier) {
            //ACP Classification
            signaturesModel = (SignaturesCPClassification) modelPersister;
            // Replaces the labels setting with the model's own labels; the earlier null check
            // keeps this from silently discarding user input.
            labels = ((SignaturesCPClassification) signaturesModel).getLabels();
        } else if (!classification && modelPersister instanceof SignaturesCPRegression && ((SignaturesPredictor) modelPersister).getPredictionModel() instanceof ACPRegressionImpl) {
            //ACP Regression
            signaturesModel = (SignaturesCPRegression) modelPersister;
        } else if (classification && modelPersister instanceof SignaturesCPClassification && ((SignaturesPredictor) modelPersister).getPredictionModel() instanceof TCPModel) {
            ErrorReporter.exitWithError("Parameter -m [--modelfile] is a TCP model (change parameter -c [--cptype] or give a ACP/CCP model)", ExitCode.FAULTY_ARGS);
        } else if (!classification && modelPersister instanceof SignaturesCPClassification) {
            ErrorReporter.exitWithError("Parameter -m [--modelfile] is a classification model, you are running in regression mode (change parameter -c [--cptype] or give regression models)", ExitCode.FAULTY_ARGS);
        } else if (classification && modelPersister instanceof SignaturesCPRegression) {
            ErrorReporter.exitWithError("Parameter -m [--modelfile] is a regression model, you are running in classification mode (change parameter -c [--cptype] or give classification models)", ExitCode.FAULTY_ARGS);
        } else if (modelPersister instanceof PrecomputedRegressionModel) {
            ErrorReporter.exitWithError("Parameter -m [--modelfile] is only a precomputed model, please use the 'train' command to train the model before predicting", ExitCode.FAULTY_ARGS);
        } else if (modelPersister instanceof SparseModelPredictor) {
            ErrorReporter.exitWithError("Parameter -m [--modelfile] is a Sparse Predictor, the CLI does not support Sparse Predictors yet", ExitCode.FAULTY_ARGS);
        } else {
            ErrorReporter.exitWithError("Parameter -m [--modelfile] cannot be parsed as a valid model", ExitCode.FAULTY_ARGS);
        }
        return signaturesModel;
    }

    /**
     * Requires labels to be present with at least two entries. A single label or an empty list is
     * rejected, with the given list shown in the message.
     */
    private static void checkLabels() {
        if (labels == null) {
            ErrorReporter.exitWithError("Parameter -l [--labels] must be given in classification mode", ExitCode.FAULTY_ARGS);
        }
        if (labels.size() < 2) {
            ErrorReporter.exitWithError("Parameter -l [--labels] must be of at least size 2, given labels: " + labels, ExitCode.FAULTY_ARGS);
        }
    }

    /**
     * Builds an empty TCP classification model with the configured signature heights. Only method
     * 1 is supported, and the command-line SVM parameters are applied before the model is wrapped.
     */
    private static SignaturesCPClassification createTcpClassification() throws IllegalAccessException {
        // OK, init the TCP modeling
        log.debug("initializing TCP model: signatures startHeight=" + signMinHeight
                + ", endHeight=" + signMaxHeight);
        TCPSVMModel tcpModel = null;
        // 1 = liblinear
        if (method == 1) {
            tcpModel = new LibLinearTCPClassification();
            log.debug("Using LIBLINEAR as TCP-classification implementation");
        } else {
            ErrorReporter.exitWithError("TCP is only available for liblinear modeling option", ExitCode.FAULTY_ARGS);
        }

        // Gamma is not part of the TCP parameter set, so only cost, epsilon and p are applied.
        applyTcpSvmParams(tcpModel);

        // The cast relies on the TCP model also being a CPClassificationModel.
        final SignaturesCPClassification model = new SignaturesCPClassification((CPClassificationModel) tcpModel, signMinHeight, signMaxHeight);
        if (signaturesGenerator != null) {
            model.setSignaturesGenerator(signaturesGenerator);
        }

        log.debug("Finished initiating SignaturesCPClassification object for TCP");
        return model;
    }

    /**
     * Needs a model file or a training file. With a model file, a trained TCP model replaces the
     * fresh one, or precomputed labeled data is joined into it. Without one, the fresh model reads
     * the training file. In both cases the labels are checked and the model is trained before it
     * is returned.
     */
    protected static SignaturesPredictor createTcpPredictor() throws IllegalAccessException {
        SignaturesCPClassification model = null;
        if (modelFileIn == null && trainUri == null) {
            ErrorReporter.exitWithError("Parameter -m [--modelfile] or -t [--trainfile] must be given running in tcp mode", ExitCode.FAULTY_ARGS);
        }
        // Created before the branch so the precomputed path has a model to join into; the
        // trained-model path discards it.
        model = createTcpClassification();

        // OK, we have created the TCP modeling, now read data - either from train point or modelfile
        if (modelFileIn != null) {
            // join from stored data/model from file
            log.debug("Initializing TCP dataset from precomputed model");
            if (!FileUtils2.canRead(modelFileIn)) {
                ErrorReporter.exitWithError("Cannot read from model URI: " + modelFileIn, null);
            }
            EncryptionSpecification encSpec = null;
            if (license.supportsEncryption()) {
                encSpec = license.getEncryptionSpecification();
            }
            // read model from uri
            try {
                log.info("\nLoading precomputed or trained model..");
                OSGiSaveableModel modelPersister = null;
                // Loading and the type test share one expression, and the loaded object is kept in
                // modelPersister for the branches that follow.
                if ((modelPersister = BNDLoader.loadModel(modelFileIn, encSpec)) instanceof SignaturesCPClassification) {
                    if (((SignaturesCPClassification) modelPersister).getPredictionModel() instanceof TCPModel) {
                        model = (SignaturesCPClassification) modelPersister;
                    } else {
                        ErrorReporter.exitWithError("Parameter -m [--modelfile] was not a TCP model", ExitCode.FAULTY_ARGS);
                    }
                    // Record counts are logged only when the license allows detailed output.
                    if (LicenseChecker.allowsDetailedOutput()) {
                        log.info("Loaded trained TCP classification model with " + model.getProblem().getNumRecords() + " records");
                    } else {
                        log.info("Loaded trained TCP classification model");
                    }
                } else if (modelPersister instanceof LabeledPrecomputedModel) {
                    model.join(modelPersister);
                    if (LicenseChecker.allowsDetailedOutput()) {
                        log.info("Loaded precomputed model with " + model.getProblem().getNumRecords() + " records");
                    } else {
                        log.info("Loaded precomputed model");
                    }
                } else {
                    ErrorReporter.exitWithError("The model file cannot be used in TCP, it was of type " + Statistics.typeName(modelPersister), ExitCode.FAULTY_ARGS);
                }
            } catch (IllegalAccessException | IOException e) {
                log.debug("Exception catched when reading model:", e);
                ErrorReporter.exitWithError("Could not read model file: " + e.getMessage(), ExitCode.FAULTY_ARGS);
            } catch (Exception e) {
                log.debug("Exception catched when reading model:", e);
                ErrorReporter.exitWithError(e.getMessage(), ExitCode.FAULTY_ARGS);
            }
            // Compared by class only, so a command-line generator of the same class as the model's
            // passes whatever its settings.
            if (signaturesGenerator != null && !model.getSignaturesGenerator().getClass().equals(signaturesGenerator.getClass())) {
                ErrorReporter.exitWithError("Parameter -sg [--signatures-generator] does not match the found signatures generator in the given model to the --modelfile flag", ExitCode.FAULTY_ARGS);
            }
            // The settings list becomes a copy of the model's labels, which is then validated like
            // labels given on the command line.
            labels = new ArrayList<>(model.getLabels());
            checkLabels();
        } else {
            // Labels are checked before the training file, so missing labels are reported first.
            checkLabels();
            if (trainUri == null) {
                ErrorReporter.exitWithError("Parameter -t [--trainfile] must be given if no precomputed data is available", ExitCode.FAULTY_ARGS);
            }
            // Building from raw training data needs a Standard or PRO license; loading a saved
            // model does not.
            if (!license.isStandardOrPro()) {
                ErrorReporter.exitWithError("Need to supply a Standard or PRO License if new models should be built", ExitCode.MISSING_PERMISSIONS);
            }
            try {
                log.info("\nReading train file and performing signature generation..");
                // Reads structures, the response property and the given labels into the model.
                model.fromChemFile(trainUri, property, labels);
            } catch (IllegalArgumentException | IOException e) {
                ErrorReporter.exitWithError(e.getMessage(), null);
            } catch (Exception e) {
                log.debug("Exception catched when reading fromChemFile:", e);
                ErrorReporter.exitWithError(e.getMessage(), null);
            }
        }
        // Runs on every path that reaches it, including a TCP model that was loaded already
        // trained.
        model.train();
        return model;
    }

    /**
     * Applies user-defined command line parameters to the problem model
     * 
     * @param problem The ICP problem to set values on
     */
    protected static void applySvmParams(ICPSVMModel problem) {
        // Each parameter is applied only when it is non-null and not NaN, in the order cost,
        // gamma, epsilon, p. An IllegalArgumentException from a setter skips the remaining
        // setters, while values already set stay applied.
        try {
            if (userSetCost != null) {
                if (!Double.isNaN(userSetCost)) {
                    problem.setC(userSetCost);
                }
            }
            if (userSetGamma != null) {
                if (!Double.isNaN(userSetGamma)) {
                    problem.setGamma(userSetGamma);
                }
            }
            if (userSetEpsilon != null) {
                if (!Double.isNaN(userSetEpsilon)) {
                    problem.setEpsilon(userSetEpsilon);
                }
            }
            if (userSetP != null) {
                if (!Double.isNaN(userSetP)) {
                    problem.setP(userSetP);
                }
            }
        } catch (IllegalArgumentException e) {
            log.debug("Faulty SVM parameters given");
            ErrorReporter.exitWithError(e.getMessage(), ExitCode.FAULTY_ARGS);
        }

    }

    /**
     * Handles user-defined command line parameters for cost, epsilon and p
     * 
     * @param tcp The TCP model to set values on
     */
    protected static void applyTcpSvmParams(TCPSVMModel tcp) {
        // Follows the same rules as applySvmParams, without gamma.
        try {
            if (userSetCost != null) {
                if (!Double.isNaN(userSetCost)) {
                    tcp.setC(userSetCost);
                }
            }
            if (userSetEpsilon != null) {
                if (!Double.isNaN(userSetEpsilon)) {
                    tcp.setEpsilon(userSetEpsilon);
                }
            }
            if (userSetP != null) {
                if (!Double.isNaN(userSetP)) {
                    tcp.setP(userSetP);
                }
            }
        } catch (IllegalArgumentException e) {
            log.debug("Faulty SVM parameters given");
            ErrorReporter.exitWithError(e.getMessage(), ExitCode.FAULTY_ARGS);
        }
    }

    /**
     * Resolves the output model file from --model-out or --model-out-dir
     */
    protected static void setupOutputModel() {
        // Exactly one of the two settings is allowed; neither or both is rejected.
        if (modelFileOut == null && modelOutDir == null) {
            ErrorReporter.exitWithError("Parameter -mo [--model-out] or -md [--model-out-dir] must be given", ExitCode.FAULTY_ARGS);
        } else if (modelFileOut != null && modelOutDir != null) {
            ErrorReporter.exitWithError("Parameter -mo [--model-out] and -md [--model-out-dir] cannot be given at the same time", ExitCode.FAULTY_ARGS);
        }
        // setup output model jar from modelOutDir
        // and maybe a name
        log.debug("Setting up the output model file");
        File output = null;
        if (modelFileOut != null) {
            log.debug("An explicit output file was given=" + modelFileOut);
            // An existing empty file is accepted as the target; a non-empty one is refused.
            if (modelFileOut.exists() && modelFileOut.length() > 0) {
                ErrorReporter.exitWithError("Parameter -mo [--model-out] specifies an existing file", ExitCode.FAULTY_ARGS);
            }
            // A bare file name has no parent, so no directory is created for it.
            File parent = modelFileOut.getParentFile();
            if (parent != null) {
                try {
                    FileUtils.forceMkdir(parent);
                } catch (IOException e) {
                    ErrorReporter.exitWithError("Could not create folder: " + parent + "  Reason: " + e.getMessage(), ExitCode.FAULTY_ARGS);
                }
            }
        } else {
            log.debug("An output folder was given=" + modelOutDir);
            // output is the name of the folder chosen
            if (modelOutDir.equals(".")) {
                // '.' maps to the absolute working directory by way of an empty path.
                output = new File("").getAbsoluteFile();
            } else {
                output = new File(modelOutDir).getAbsoluteFile();
                // An existing path that is a file is refused; an existing directory is reused as
                // is.
                if (output.exists() && !output.isDirectory()) {
                    ErrorReporter.exitWithError("Parameter -md [--model-out-dir] specifies an existing file", ExitCode.FAULTY_ARGS);
                }
                // create the folder
                if (!output.exists()) {
                    try {
                        FileUtils.forceMkdir(output);
                    } catch (IOException e) {
                        ErrorReporter.exitWithError("Could not create model output folder: " + output + ", Reason: " + e.getMessage(), ExitCode.FAULTY_ARGS);
                    }
                }
            }
            // file name from model name, version and the first model file extension
            String baseName = modelName + (modelVersion == null ? "" : ("-" + modelVersion.getVersionString()));
            // Example: modelName 'm' with version string '1.0' gives the base 'm-1.0'. If 'm-1.0'
            // plus the first supported extension exists and is non-empty, the loop tries
            // 'm-1.0_1', then 'm-1.0_2', and so on, keeping the extension.
            String outName = baseName + AppDefaults.SUPPORTED_EXTENSIONS.get(0);
            File temp = new File(output, outName);
            int i = 1;
            // find the next available name, if exists
            while (temp.exists() && temp.length() > 0) {
                outName = baseName + "_" + (i++) + AppDefaults.SUPPORTED_EXTENSIONS.get(0);
                temp = new File(output, outName);
            }
            // Written back into modelFileOut, so later code reads only this one field whichever
            // option was given.
            modelFileOut = temp;
        }
        log.debug("Final output-model-jar=" + modelFileOut);
    }

    /**
     * Returns a line of 100 '=' characters.
     */
    protected static String separatorLine(char c, int i) {
        StringBuilder b = new StringBuilder(100);
        for (int j = 0; j < 100; j++) {
            b.append('=');
        }
        return b.toString();
    }

    /**
     * A single stopwatch for the whole class, shared by startTimer and stopTimer; reset does not
     * touch it.
     */
    private static Stopwatch timer = new Stopwatch();

    protected static void startTimer() {
        timer.start();
    }

    protected static void stopTimer() {
        timer.stop();
        if (time) {//print timings only if given with commandline flag 'time'
            log.info("(" + timer + ")");
        } else {
            //Log at debug level if 'time' flag is not given
            log.debug(timer.toString());
        }
    }
    
}

/*
 * Reads the options of the validate command, which checks a conformal predictor against a file of
 * known values, and copies them into AppResources. Unlike the train and tune commands, it declares
 * its own modeling, SVM, encryption, input, prediction and output option classes as nested types.
 * configure() sets validate mode and handles usage. It then calls each delegate's configure() in
 * order, and each one writes its own fields. Parsing failures in the confidence list are reported
 * through ErrorReporter.failWithUsage.
 */
package com.rennevik.modeling.app.cli;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;
import com.rennevik.modeling.app.cli2.AppResources;
import com.rennevik.modeling.app.cli2.ErrorReporter;
import com.rennevik.modeling.app.cli.sharedargs.SignaturesOptions;
import com.rennevik.modeling.app.cli.validators.CPTypeInteger;
import com.rennevik.modeling.app.cli.validators.OutputTypeValidator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.javatuples.Pair;

@Parameters(commandDescription = "validate models")
public class ValidateCLA extends CPSignGeneralOpts {

    public static final String COMMAND_NAME = "validate";

    /**
     * These are the nested ModelingOptions and ModelSVMParams classes declared below, not the
     * shared option classes used by the train and tune commands.
     */
    @ParametersDelegate
    private ModelingOptions modelOpts = new ModelingOptions();

    @ParametersDelegate
    private ModelSVMParams svmOpts = new ModelSVMParams();

    @ParametersDelegate
    private SignaturesOptions signsOpts = new SignaturesOptions();

    @ParametersDelegate
    private InputOpts inputOpts = new InputOpts();

    @ParametersDelegate
    private WhatToPredictOpts toPredict = new WhatToPredictOpts();

    @ParametersDelegate
    private OutputFormatting output = new OutputFormatting();

    @ParametersDelegate
    private EncryptionOpts encrOpts = new EncryptionOpts();

    @Override
    public void configure() {
        super.configure();
        // The mode flag is set before the usage check, so it is set even when only help is printed
        // and exit follows.
        AppResources.isValidateMode = true;
        if (usage) {
            printUsage();
            AppResources.exit();
        }

        // Delegates are configured in declaration order, and the output step runs after the input
        // and prediction steps.
        modelOpts.configure();
        svmOpts.configure();
        signsOpts.configure();
        inputOpts.configure();
        toPredict.configure();
        output.configure();
        encrOpts.configure();
    }

    public void printUsage() {
        logger.debug("validate is printing usage");
        String description =
                "Use a test-file with existing (true) values to validate a Conformal Predictor. The normal execution will only report overall statistics, but it is possible to print all predicted result to json, smiles or sdf file format.";

        List<Pair<String, Object>> categories = new ArrayList<Pair<String, Object>>();
        // Each category pairs a heading with one options object, and the SVM and signature groups
        // are labelled as TCP only.
        categories.add(new Pair<String, Object>("Input", inputOpts));
        categories.add(new Pair<String, Object>("Prediction", toPredict));
        categories.add(new Pair<String, Object>("Modeling", modelOpts));
        categories.add(new Pair<String, Object>("(TCP only) modeling", svmOpts));
        categories.add(new Pair<String, Object>("(TCP only) Signature generation", signsOpts));
        categories.add(new Pair<String, Object>("Encryption", encrOpts));
        categories.add(new Pair<String, Object>("Printing predictions", output));
        categories.add(new Pair<String, Object>("General", new CPSignGeneralOpts()));

        // The result of buildUsageText is passed to the logger as it is, without an explicit
        // toString as in the other commands.
        logger.info(CLIUtils.buildUsageText(COMMAND_NAME, description, categories));

    }


    /**
     * A static nested class, so its configure() uses only its own field and the static
     * AppResources.
     */
    public static class ModelingOptions {
        /**
         * CPTypeInteger validates the number at parse time, and the description lists the five
         * accepted codes.
         */
        @Parameter(names = {"-c", "--cptype"},
                description = "Model type: 1) ACP classification, 2) ACP regression, 3) CCP classification, 4) CCP regression, 5) TCP classification", validateWith = CPTypeInteger.class, required = true)
        @ArgumentType(arg = "[integer]")
        public Integer cptype;

        public void configure() {
            AppResources.cptype = cptype;
            // The flag is set to a fixed 1 each time, whatever cptype was given.
            AppResources.modelFlag = 1;
        }

    }

    /**
     * The three values stay null when their flags are absent, and those nulls are copied into
     * AppResources.
     */
    public static class ModelSVMParams {
        @Parameter(names = "--cost", description = "User defined Cost value in SVM training")
        @ArgumentType(arg = "[number]")
        public Double userDefinedCOST;

        @Parameter(names = "--gamma", description = "User defined Gamma value in SVM training (only used in libsvm)")
        @ArgumentType(arg = "[number]")
        public Double userDefinedGAMMA;

        @Parameter(names = "--epsilon", description = "User defined Epsilon value in SVM training")
        @ArgumentType(arg = "[number]")
        public Double userDefinedEPSILON;

        public void configure() {
            AppResources.userCost = userDefinedCOST;
            AppResources.userGamma = userDefinedGAMMA;
            AppResources.userEpsilon = userDefinedEPSILON;
        }
    }

    public class EncryptionOpts {
        /**
         * With password set to true, JCommander asks for the value on the console instead of
         * taking it from the command line.
         */
        @Parameter(names = "--two-factor-pin",
                description = "If two-factor encryption is used and key has a non-default PIN",
                password = true)
        public String yubiKeyPin;


        public void configure() {
            AppResources.yubiKeyPin = yubiKeyPin;
        }

    }


    public class OutputFormatting {
        @Parameter(names = {"-P", "--print"},
                description = "Print the prediction output in json/smiles/sdf format (default is only printing overall statistics)")
        public boolean printPredictions = false;

        @Parameter(names = {"-of", "--output-format"}, validateWith = OutputTypeValidator.class,
                description = "output format of predictions, options:\n\tjson\n\tsmiles/plain\n\tsdf")
        @ArgumentType(arg = "[text]")
        public String outputFormat = "json";

        @Parameter(names = {"-o", "--output"},
                description = "File to write prediction output to (default is printing to screen). Giving this parameter sets the --print flag to true.")
        @ArgumentType(arg = "[path]")
        public File outputFile;

        @Parameter(names = "--compress", description = "If the outputfile should be compressed")
        public boolean compress = false;

        /**
         * Reads the outer output field, which is this same instance as filled by JCommander.
         */
        public void configure() {
            AppResources.printPredictions = printPredictions;
            AppResources.outputFile = output.outputFile;
            // Setting an output file turns printing on even without -P, so "-o out.json" alone
            // prints predictions to that file.
            if (output.outputFile != null)
                AppResources.printPredictions = true; // setting an output file means print flag is true

            AppResources.compressOutput = output.compress;

            // format codes: 1 = json, 2 = smiles/plain text, 3 = sdf
            if (output.outputFormat.equalsIgnoreCase("plain") || output.outputFormat.equalsIgnoreCase("plain-text")) {
                AppResources.outputFormat = 2;
            } else if (output.outputFormat.equalsIgnoreCase("smiles")) {
                AppResources.outputFormat = 2;
            } else if (output.outputFormat.equalsIgnoreCase("sdf")) {
                AppResources.outputFormat = 3;
            } else
                AppResources.outputFormat = 1;
        }
    }

    public class InputOpts {
        @Parameter(names = {"-m", "--modelfile"},
                description = "(ACP/CCP) Existing trained model files (libsvm/liblinear format)"
                        + "\n(TCP) Existing precomputed data")
        @ArgumentType(arg = "[URI] or [path]")
        public String modelFile;

        @Parameter(names = {"-t", "--trainfile"}, description = "(TCP) Training file in SMILES, SDF or JSON format")
        @ArgumentType(arg = "[URI] or [path]")
        public String trainFile;

        @Parameter(names = {"-rn", "--response-name"},
                description = "(SDFile) Name of response value to model, should match a property in the train file"
                        + "\n(SMILES file) Name of the column to model, should match header of that column"
                        + "\n(JSON file) JSON-key for the reponse value to validate")
        @ArgumentType(arg = "[text]")
        public String property;

        @Parameter(names = {"-l", "--labels"},
                description = "(TCP) Labels for response values in classification mode, comma-separated (e.g. \"nonmutagen,mutagen\"). " +
                        "Only required when running TCP classification without precomputed data.",
                variableArity = true)
        @ArgumentType(arg = "[label1 label2] or [label1, label2]")
        public List<String> labels;

        /**
         * Both file flags are optional here and may give null URIs, while the labels are only
         * written to AppResources when given.
         */
        public void configure() {
            AppResources.modelFileUri = CLIUtils.getURIIfAny(modelFile, "-m [--modelfile]");
            AppResources.trainFileUri = CLIUtils.getURIIfAny(trainFile, "-t [--trainfile]");
            AppResources.responseProperty = property;
            if (labels != null)
                AppResources.labels = CLIUtils.splitArgumentsIntoList(labels);
        }

    }

    public class WhatToPredictOpts {

        /**
         * Marked required and of variable arity, so JCommander collects one or more following
         * tokens into the list.
         */
        @Parameter(names = {"-co", "--confidences"},
                description = "Confidences for predictions (e.g. '0.5,0.7,0.9' or '0.5 0.7 0.9'). Should be in the range [0,1]",
                variableArity = true, required = true)

        @ArgumentType(arg = "[confidence1 confidence2 .. ] or [confidence1, confidence2, .. ]")
        public List<String> confidences;

        @Parameter(names = {"-p", "--predictfile"}, required = true,
                description = "File to use for validation. Accepted formats are SMILES-file (with either the true value in second column or " +
                        "indicating the correct value with the -vp [--validation-property] flag), SDFfile or JSON")
        @ArgumentType(arg = "[URI] or [path]")
        public String predictFile;

        @Parameter(names = {"-vp", "--validation-property"},
                description = "(SDFile) Name of field with true value, should match a property in the predict file"
                        + "\n(SMILES file) Name of the column to use for validation, should match header of that column"
                        + "\n(JSON) JSON-key for the property with the true response value")
        @ArgumentType(arg = "[text]")
        public String property;

        /**
         * The predict file is required, while the validation property may be null and is copied as
         * it is.
         */
        public void configure() {
            AppResources.predictFileUri = CLIUtils.getURIIfAny(predictFile, "-p [--predictfile]");
            AppResources.validationProperty = property;

            if (confidences != null) {
                // parse confidences
                try {
                    AppResources.confidences = CLIUtils.splitArgumentsIntoDoubleList(confidences);
                } catch (Exception e) {
                    logger.debug("Could not parse list: " + confidences + " into a list of confidences");
                    ErrorReporter.failWithUsage("Could not parse confidence values into a list of floating point values. Make sure it is either a comma-separated "
                            + "list of values or blank-line separated list", null);
                }
            }
        }

    }
}

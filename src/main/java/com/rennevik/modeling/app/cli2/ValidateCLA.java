/*
 * Defines the command-line options of the `validate` command and copies them into the static
 * `CliSettings` used when a model is tested against a file of known values. `configure` raises the
 * validate flag, prints usage on help, then calls `configure` on each of its eight delegates. Each
 * delegate writes its own fields into `CliSettings`: model and training locations, SVM parameters,
 * prediction file and confidences, output format and the encryption PIN. `printUsage` arranges the
 * same delegates into titled help sections.
 */
package com.rennevik.modeling.app.cli2;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;
import com.rennevik.modeling.app.ExitCode;
import com.rennevik.modeling.app.cli.sharedargs.ClassificationLabelOption;
import com.rennevik.modeling.app.cli.sharedargs.SignaturesOptions;
import com.rennevik.modeling.app.cli.validators.CPTypeInteger;
import com.rennevik.modeling.app.cli.validators.OutputTypeValidator;
import com.rennevik.modeling.app.output.ErrorReporter;
import com.rennevik.modeling.app.cli.CliSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.javatuples.Pair;

/**
 * Command line arguments for the <code>validate</code> command
 */
@Parameters(commandDescription = "validate models")
public class ValidateCLA extends CPSignGeneralOpts {

	/**
	 * Command name, also passed to the usage builder in printUsage.
	 */
	public static final String COMMAND_NAME = "validate";

	/**
	 * This is the nested ModelingOptions declared below, not the shared-arguments class used by
	 * tune.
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
	private ClassificationLabelOption classOpts = new ClassificationLabelOption();
	@ParametersDelegate
	private WhatToPredictOpts toPredict = new WhatToPredictOpts();
	@ParametersDelegate
	private OutputFormatting output = new OutputFormatting();
	@ParametersDelegate
	private EncryptionOpts encrOpts = new EncryptionOpts();

	@Override
	public void configure() {
		
		// The validate flag is raised before the help check, so it is set even when only usage is
		// printed.
		super.configure();
		CliSettings.validate = true;

		// Deal with -h [--help] by printing the usage
		if(usage) {
			// Help is handled before any delegate's configure step is called.
			printUsage();
			ErrorReporter.exit();
		}
		// Each delegate copies its parsed values into CliSettings. The PIN and format settings
		// depend only on the flags given.
		modelOpts.configure();

		svmOpts.configure();
		
		signsOpts.configure();
		
		inputOpts.configure();
		
		toPredict.configure();
		
		output.configure();
		
		encrOpts.configure();
		
		classOpts.configure();
	}

	public void printUsage() {
		logger.debug("validate is printing usage");
		final String cmdDescr = "Use a test-file with existing (true) values to validate a Conformal Predictor. " +
				"The normal execution will only report overall statistics, but it is possible to print all predicted result "+
				"to json, smiles or sdf file format.";
		final List<Pair<String,?>> opts = new ArrayList<Pair<String,?>>();
		
		// Each entry pairs a section title with either one options object or an Object[] grouping
		// several. The General section uses a fresh CPSignGeneralOpts rather than this instance.
		opts.add(new Pair<String, Object[]>("Input", new Object[]{inputOpts, classOpts}));
		
		opts.add(new Pair<String, WhatToPredictOpts>("Prediction", toPredict));
		opts.add(new Pair<String, ModelingOptions>("Modeling", modelOpts));
		opts.add(new Pair<String, ModelSVMParams>("(TCP only) modeling", svmOpts));
		opts.add(new Pair<String, SignaturesOptions>("(TCP only) Signature generation", signsOpts));
		opts.add(new Pair<String, EncryptionOpts>("Encryption", encrOpts));
		opts.add(new Pair<String, OutputFormatting>("Printing predictions", output));
		opts.add(new Pair<String, CPSignGeneralOpts>("General", new CPSignGeneralOpts()));
		logger.info(CLIUtils.buildUsageText(COMMAND_NAME, cmdDescr, opts));
	}

	public class EncryptionOpts {
		/**
		 * Marked as a password option for JCommander. The PIN is passed on unchanged and stays
		 * null when the flag is absent.
		 */
		@Parameter(names = "--two-factor-pin", 
				description = "If two-factor encryption is used and key has a non-default PIN", password=true)
		public String yubiKeyPin;
		
		public void configure() {
			CliSettings.yubiPin = yubiKeyPin;
		}
	}
	
	public class OutputFormatting {
		@Parameter(names = { "-P", "--print" }, description = "Print the prediction output in json/smiles/sdf format (default is only printing overall statistics)")
		public boolean 	printPredictions = false;
		
		@ArgumentType(arg="[text]")
		@Parameter(names = { "-of", "--output-format" }, validateWith=OutputTypeValidator.class, description = "output format of predictions, options:\n\tjson\n\tsmiles/plain\n\tsdf")
		public String 	outputFormat = "json";
		
		@ArgumentType(arg="[path]")
		@Parameter(names = { "-o", "--output" }, description = "File to write prediction output to (default is printing to screen). Giving this parameter sets the --print flag to true.")
		public File 		outputFile;
		
		@Parameter(names = { "--compress" }, description = "If the outputfile should be compressed")
		public boolean 	compress = false;
		
		/**
		 * printPredictions starts out equal to -P.
		 */
		public void configure() {
			CliSettings.printPredictions = printPredictions;
			CliSettings.outputFile = outputFile;
			// An output file forces printPredictions on even without -P, in line with the --output
			// description.
			if(outputFile != null){
				CliSettings.printPredictions = true;
			}
			CliSettings.compress = compress;
			// Format codes: 1 = json, 2 = smiles/plain text, 3 = sdf
			if(outputFormat.equalsIgnoreCase("plain") || outputFormat.equalsIgnoreCase("plain-text")) {
				CliSettings.outputFormat = 2;
			} else if(outputFormat.equalsIgnoreCase("smiles")) {
				CliSettings.outputFormat = 2;
			} else if(outputFormat.equalsIgnoreCase("sdf")) {
				CliSettings.outputFormat = 3;
			} else {
				CliSettings.outputFormat = 1;
			}				
		}
	}
	
	public class WhatToPredictOpts {
		/**
		 * The option is required and takes a variable number of values, so both a single
		 * comma-separated token and several space-separated tokens reach the list parser.
		 */
		@ArgumentType(arg="[confidence1 confidence2 .. ] or [confidence1, confidence2, .. ]")
		@Parameter(names = { "-co", "--confidences" }, description = "Confidences for predictions (e.g. '0.5,0.7,0.9' or '0.5 0.7 0.9'). Should be in the range [0,1]", variableArity = true, required = true)
		public List<String> confidences;
		@ArgumentType(arg="[URI] or [path]")
		@Parameter(names = { "-p", "--predictfile" }, description = "File to use for validation. Accepted formats are SMILES-file (with either the true value in second column or indicating the correct value with the -vp [--validation-property] flag), SDFfile or JSON", required = true)
		public String predictFile;
		@ArgumentType(arg="[text]")
		@Parameter(names = { "-vp", "--validation-property" }, description = "(SDFile) Name of field with true value, should match a property in the predict file\n(SMILES file) Name of the column to use for validation, should match header of that column\n(JSON) JSON-key for the property with the true response value")
		public String			property;
				
		public void configure() {
			// The flag names are passed along with the value when resolving the prediction file
			// into a URI.
			CliSettings.predictUri = CLIUtils.getURIIfAny(predictFile, "-p [--predictfile]");
			CliSettings.aggregateOutputName = property;
			// Any exception from parsing the list is logged at debug level and turned into an exit
			// with FAULTY_ARGS.
			if(confidences != null) {
				try { 
					CliSettings.confidences = CLIUtils.splitArgumentsIntoDoubleList(confidences);
				} catch (Exception e) {
					logger.debug("Could not parse list: " + confidences + " into a list of confidences");
					ErrorReporter.exitWithError("Could not parse confidence values into a list of floating point values. "+
							"Make sure it is either a comma-separated list of values or blank-line separated list", ExitCode.FAULTY_ARGS);
				}
			}
		}
	}

	public class InputOpts {
		@ArgumentType(arg="[URI] or [path]")
		@Parameter(names = { "-m", "--modelfile" },
				description = "(ACP/CCP) Existing trained model files (libsvm/liblinear format)\n"+
				"(TCP) Existing precomputed data")
		public String modelFile;
		@ArgumentType(arg="[URI] or [path]")
		@Parameter(names = { "-t", "--trainfile" }, description = "(TCP) Training file in SMILES, SDF or JSON format")
		public String trainFile;
		@ArgumentType(arg="[text]")
		@Parameter(names = { "-rn", "--response-name" }, 
				description = "(SDFile) Name of response value to model, should match a property in the train file\n"+
				"(SMILES file) Name of the column to model, should match header of that column\n"+
				"(JSON file) JSON-key for the reponse value to validate")
		public String property;
		/**
		 * Neither file flag is required at parse time. Both are resolved the same way, and the
		 * response name is copied as given, possibly null.
		 */
		public void configure() {
			CliSettings.modelFileIn = CLIUtils.getURIIfAny(modelFile, "-m [--modelfile]");
			CliSettings.trainUri = CLIUtils.getURIIfAny(trainFile, "-t [--trainfile]");
			CliSettings.property = property;
		}
	}
	
	/**
	 * Boxed Doubles let an absent flag reach CliSettings as null instead of a default number.
	 */
	public static class ModelSVMParams {
		@ArgumentType(arg="[number]")
		@Parameter(names = "--cost", description = "User defined Cost value in SVM training")
		public Double userDefinedCOST;
		@ArgumentType(arg="[number]")
		@Parameter(names = "--gamma", description = "User defined Gamma value in SVM training (only used in libsvm)")
		public Double userDefinedGAMMA;
		@ArgumentType(arg="[number]")
		@Parameter(names = "--epsilon", description = "User defined Epsilon value in SVM training")
		public Double userDefinedEPSILON;
		public void configure() {
			CliSettings.userSetCost = userDefinedCOST;
			CliSettings.userSetGamma = userDefinedGAMMA;
			CliSettings.userSetEpsilon = userDefinedEPSILON;
		}
	}
	
	public static class ModelingOptions {
		@ArgumentType(arg="[integer]")
		@Parameter(names = { "-c", "--cptype" }, description = "Model type: 1) ACP classification, 2) ACP regression, 3) CCP classification, 4) CCP regression, 5) TCP classification", validateWith = CPTypeInteger.class, required = true)
		public Integer 					cptype;
		/**
		 * cptype is required and checked by CPTypeInteger while parsing. method is always set to 1
		 * for this command.
		 */
		public void configure() {
			CliSettings.cpType = cptype;
			CliSettings.method = 1;
		}
	}
}

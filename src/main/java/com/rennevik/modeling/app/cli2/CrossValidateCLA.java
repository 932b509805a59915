/*
 * Holds the command-line options of the crossvalidate command, split into JCommander delegate
 * groups for input, modeling, nonconformity measure, cross-validation, class labels, signatures
 * and output. After JCommander fills the fields, configure() runs the general options, marks
 * CliSettings for cross-validation, then has each group copy its parsed values into static
 * CliSettings fields, which the rest of the program reads instead of this object. printUsage()
 * arranges the same delegate objects into titled sections for the help text.
 */
package com.rennevik.modeling.app.cli2;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;
import com.beust.jcommander.ParametersDelegate;
import com.rennevik.modeling.DefaultSeeds;
import com.rennevik.modeling.app.AppDefaults;
import com.rennevik.modeling.app.ExitCode;
import com.rennevik.modeling.app.cli.sharedargs.ClassificationLabelOption;
import com.rennevik.modeling.app.cli.sharedargs.NonconfMeasureOption;
import com.rennevik.modeling.app.cli.sharedargs.SignaturesOptions;
import com.rennevik.modeling.app.cli.validators.CPTypeInteger;
import com.rennevik.modeling.app.cli.validators.CalibrationRatioValidator;
import com.rennevik.modeling.app.cli.validators.ImplMethodValidator;
import com.rennevik.modeling.app.output.ErrorReporter;
import com.rennevik.modeling.app.cli.CliSettings;

import java.util.ArrayList;
import java.util.List;

import org.javatuples.Pair;

/**
 * 
 * Configuration class containing the settings for the 
 * crossvalidate command
 *
 */
public class CrossValidateCLA extends CPSignGeneralOpts{
	
	public static final String COMMAND_NAME = "crossvalidate"; 

	@ParametersDelegate
	private Output outputArgs = new Output();
	
	@ParametersDelegate
	private NonconfMeasureOption nonconfArgs = new NonconfMeasureOption();
	
	@ParametersDelegate
	private CVOpts cvOpts = new CVOpts();
	@ParametersDelegate
	private Input inputOpts = new Input();
	@ParametersDelegate
	private ClassificationLabelOption classLabels = new ClassificationLabelOption();
	@ParametersDelegate
	private SignaturesOptions sigOpts = new SignaturesOptions();
	@ParametersDelegate
	private ModelingOpts modelOpts = new ModelingOpts();

	
	@Override
	public void configure() {
		// The general options are configured before anything specific to this command.
		super.configure();
		// The cross-validation flag is set even when only usage is requested.
		CliSettings.crossValidate = true;
		// With the usage flag set, the help text is printed and ErrorReporter.exit() is called
		// before any option group below is configured.
		if(usage){
			printUsage();
			ErrorReporter.exit();
		}

		// Set up inputs
		cvOpts.configure();
		// cvOpts runs first and ends the program with FAULTY_ARGS when fewer than two folds are
		// given; outputArgs runs last, so an unrecognised output format throws only after every
		// other group has written its CliSettings fields.
		inputOpts.configure();
		sigOpts.configure();
		modelOpts.configure();
		classLabels.configure();
		nonconfArgs.configure();
		outputArgs.configure();
	}
	
	public void printUsage(){
		logger.debug("crossvalidate is printing usage");
		
		StringBuilder usageText = new StringBuilder("Command "+COMMAND_NAME+" performs a k-fold cross validation of the given dataset. " +
				"This give an estimate on how good predictions will be given this dataset and these settings.");
		
		// Each pair holds a section heading and either one options object or an Object[] whose
		// groups are listed together under that heading.
		List<Pair<String, Object>> sections = new ArrayList<Pair<String,Object>>();
		sections.add(new Pair<String, Object>("Input", new Object[]{inputOpts, classLabels}));
		sections.add(new Pair<String, Object>("Modeling", new Object[]{modelOpts, nonconfArgs}));
		sections.add(new Pair<String, Object>("Cross Validation", cvOpts));
		sections.add(new Pair<String, Object>("Signature generation", sigOpts));
		sections.add(new Pair<String, Object>("Output", outputArgs));
		// The General section is built from a newly constructed CPSignGeneralOpts, not from this
		// parsed instance.
		sections.add(new Pair<String, Object>("General", new CPSignGeneralOpts()));

		logger.info(CLIUtils.buildUsageText(COMMAND_NAME, usageText.toString(), sections));
	}
	
	/**
	 *
	 * Configuration class containing the modeling settings
	 * of a crossvalidate command
	 * 
	 * @see CPSignGeneralOpts
	 * @see CrossValidateCLA 
	 *
	 */
	public class ModelingOpts {

		/**
		 * cptype has no default; required=true makes JCommander reject a command line without -c.
		 */
		@ArgumentType(arg = "[integer]")
		@Parameter(names = {"-c", "--cptype"}, description = "Model type: 1) ACP classification, 2) ACP regression, 3) CCP classification, 4) CCP regression", validateWith = CPTypeInteger.CPTypeNoTCPInteger.class, required=true )
		public Integer cptype;
		
		@ArgumentType(arg = "[text]")
		@Parameter(names = {"-i", "--impl"}, description = "Options: liblinear or libsvm", validateWith= ImplMethodValidator.class)
		public String implMethod = "liblinear";
		
		@ArgumentType(arg = "[number]")
		@Parameter(names = {"--cost"}, description="User defined Cost value in SVM training")
		public Double userDefinedCOST;
		
		@ArgumentType(arg = "[number]")
		@Parameter(names = {"--gamma"}, description="User defined Gamma value in SVM training (only used in libsvm)")
		public Double userDefinedGAMMA;
		
		@ArgumentType(arg = "[number]")
		@Parameter(names = {"--epsilon"}, description="User defined Epsilon value in SVM training")
		public Double userDefinedEPSILON;
		
		/**
		 * Copies cptype and the optional SVM parameters into CliSettings, where cost, gamma and
		 * epsilon stay null when not given; implMethod is matched exactly, and a value matching
		 * neither name leaves CliSettings.method unchanged.
		 */
		public void configure(){
			
			// Modeling opts
			CliSettings.cpType = cptype;
			
			// 1 = liblinear, 2 = libsvm
			if(implMethod.equals("liblinear")) {
		       	CliSettings.method = 1;
			} else if(implMethod.equals("libsvm")) {
		   		CliSettings.method = 2;
			}
			
			CliSettings.userSetCost = userDefinedCOST;
			CliSettings.userSetGamma = userDefinedGAMMA;
			CliSettings.userSetEpsilon = userDefinedEPSILON;
		}
	}
	
	public class Input{
		
		/**
		 * Required; the string may be a URI or a local path and is resolved in configure().
		 */
		@ArgumentType(arg = "[URI] or [path]")
		@Parameter(names = {"-t", "--trainfile"}, description = "Training file in SMILES, SDF or JSON format", required = true)
		public String trainFile;
		
		@ArgumentType(arg = "[text]")
		@Parameter(names = {"-rn", "--response-name"}, description="(SDFile) Name of response value to model, should match a property in the train file\n" +
				"(SMILES file) Name of the column to model, should match header of that column")
		public String property;
		
		/**
		 * property may be null when -rn is omitted; the option name passed to getURIIfAny is the
		 * label used for trainFile in any message it reports.
		 */
		public void configure(){
			CliSettings.property = property;
			CliSettings.trainUri = CLIUtils.getURIIfAny(trainFile, "-t [--trainfile]");
		}
		
	}
	
	/**
	 *
	 * Configuration class containing the settings for cross-validation 
	 * of a crossvalidate command
	 * 
	 * @see CPSignGeneralOpts
	 * @see CrossValidateCLA 
	 *
	 */
	public class CVOpts {
		
		/**
		 * Primitive int with required=true, so a value is always parsed; the lower bound of 2 is
		 * enforced in configure(), not by a validator.
		 */
		@ArgumentType(arg = "[integer]")
		@Parameter(names={"-k", "--cv-folds"}, description="Number of folds in cross validation (min 2 folds)", required=true)
		public int cvFolds;
		@ArgumentType(arg = "[decimal number]")
		@Parameter(names={"-co", "--confidence"}, description="Confidence used in cross validation (range [0,1])")
		public double cvConfidence = 0.8D;
		@ArgumentType(arg = "[integer]")
		@Parameter(names={"-nr", "--nr-models"}, description="Number of ACP models or CCP folds (min 1 for ACP and min 2 for CCP)")
		public Integer nrModels = AppDefaults.DEFAULT_THREADS;
		@ArgumentType(arg = "[decimal number]")
		@Parameter(names={"-cr", "--calibration-ratio"}, description="(ACP) Part of training set used as calibration set, range (0,1)",
				validateWith = CalibrationRatioValidator.class)
		public Double calibrationRatio = AppDefaults.DEFAULT_SIGNIFICANCE;
		/**
		 * When left null, configure() seeds from the current time instead of a fixed value.
		 */
		@ArgumentType(arg = "[integer]")
		@Parameter(names = {"--seed"}, description="Set this flag if an explicit seed should be used in randomization of training data, default is using a random seed")
		public Long seedNumber;
		
		
		public void configure() {
			// For example, -k 1 ends the program with FAULTY_ARGS, while -k 2 passes and is
			// stored.
			if(cvOpts.cvFolds<2)
				ErrorReporter.exitWithError("Parameter -k [--cv-folds] must be at least 2",
						ExitCode.FAULTY_ARGS);
			CliSettings.cvFolds = cvOpts.cvFolds;
			CliSettings.cvConfidence = cvOpts.cvConfidence;
			CliSettings.nrModels = cvOpts.nrModels;
			CliSettings.calibrationRatio = cvOpts.calibrationRatio;
			// A given seed yields DefaultSeeds.createFixed(seed); otherwise createCurrentTime() is
			// used, so repeated runs differ.
			if(seedNumber!=null){
				CliSettings.seedGenerator = DefaultSeeds.createFixed(seedNumber);
			} else {
				CliSettings.seedGenerator = DefaultSeeds.createCurrentTime();
			}
		}
		
	}
	
	public class Output{
		
		@ArgumentType(arg = "[text]")
		@Parameter(names="--output-format", description="Output format for the result, either plain or json")
		public String outputFormat = "plain";
		
		public void configure() {
			
			// 2 = plain, 1 = json
			if(outputFormat.equalsIgnoreCase("plain")) {
				CliSettings.outputFormat = 2;
			} else if(outputFormat.equalsIgnoreCase("json")) {
				CliSettings.outputFormat = 1;
			} else {
				// Any other value is rejected with a ParameterException instead of keeping a
				// default code.
				throw new ParameterException("parameter --output-format must be either \"plain\" or \"json\"");
			}
			
		}
		
	}
	
}

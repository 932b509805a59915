/*
 * Defines the command-line options of the `tune` command and turns them into the static
 * `CliSettings` that the grid search reads. JCommander fills the delegate option objects during
 * parsing. `configure` then raises the grid-search flag, prints usage if help was asked for, and
 * calls each delegate's own `configure`, which checks its values and copies them into
 * `CliSettings`. The input and output delegates have no `configure` of their own, so their fields
 * are copied here. `printUsage` groups the same delegates into titled sections for the help text.
 */
package com.rennevik.modeling.app.cli2;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParametersDelegate;
import com.rennevik.modeling.app.AppDefaults;
import com.rennevik.modeling.app.ExitCode;
import com.rennevik.modeling.app.cli.sharedargs.ClassificationLabelOption;
import com.rennevik.modeling.app.cli.sharedargs.ModelingOptions;
import com.rennevik.modeling.app.cli.sharedargs.NonconfMeasureOption;
import com.rennevik.modeling.app.cli.sharedargs.SDFResponseOption;
import com.rennevik.modeling.app.cli.sharedargs.SignaturesOptions;
import com.rennevik.modeling.app.cli.validators.CalibrationRatioValidator;
import com.rennevik.modeling.app.cli.validators.OptimizationTypeValidator;
import com.rennevik.modeling.app.cli.validators.TuneToleranceValidator;
import com.rennevik.modeling.app.output.ErrorReporter;
import com.rennevik.modeling.app.cli.CliSettings;
import com.rennevik.modeling.DefaultSeeds;
import com.rennevik.modeling.gridsearch.GridSearch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.javatuples.Pair;
import org.javatuples.Triplet;

/**
 * Command line arguments for the <code>tune</code> command
 */
public class TuneCLA extends CPSignGeneralOpts {

	/**
	 * Command name, also passed to the usage builder in printUsage.
	 */
	public static final String COMMAND_NAME = "tune";

	/**
	 * Each delegate's flags are parsed as if declared on this command, so parsing must finish
	 * before configure reads any of these fields.
	 */
	@ParametersDelegate
	private NonconfMeasureOption nonconfArgs = new NonconfMeasureOption();
	@ParametersDelegate
	private CVOpts cvOpts = new CVOpts();
	@ParametersDelegate
	private OutputFormatting output = new OutputFormatting();
	@ParametersDelegate
	private GridSearchOpts gsOpts = new GridSearchOpts();
	@ParametersDelegate
	private Input inputOpts = new Input();
	@ParametersDelegate
	private SignaturesOptions sigOpts = new SignaturesOptions();
	@ParametersDelegate
	private ModelingOptions modelOpts = new ModelingOptions.ModelNoTCP();
	@ParametersDelegate
	private SDFResponseOption responseOpt = new SDFResponseOption();
	@ParametersDelegate
	private ClassificationLabelOption classOpt = new ClassificationLabelOption();
	
	@Override
	public void configure() {
		
		// General options are configured first, and the grid-search flag is raised before the help
		// check, so it is set even when only usage is printed.
		super.configure();
		CliSettings.gridSearch = true;

		// Deal with -h [--help] by printing the usage
		if(usage) {
			// Help is handled before any delegate's configure step is called.
			printUsage();
			ErrorReporter.exit();
		}
		
		// Each delegate validates its own values and writes them into the static CliSettings,
		// exiting through ErrorReporter on bad input.
		sigOpts.configure();
		
		modelOpts.configure();
		
		responseOpt.configure();
		
		classOpt.configure();
		
		gsOpts.configure();
		
		cvOpts.configure();
		
		nonconfArgs.configure();
		
		// The training file has no configure step of its own, so it is resolved here. The -a flag
		// is stored as printAll.
		CliSettings.trainUri = CLIUtils.getURIIfAny(inputOpts.trainFile, "-t [--trainfile]");
		CliSettings.printAll = output.printAll;
		CliSettings.outputFile = output.outputFile;
	}

	public void printUsage() {
		logger.debug("tune is printing usage");
		// The capacity is only a size hint for the description text.
		final StringBuilder cmdDescr = new StringBuilder(1500);
		cmdDescr.append("Perform an exhaustive grid search to find optimal parameter values for Cost and Gamma. ");
		cmdDescr.append("For regression problems using the log-normalized nonconformity measure, it is also possible to ");
		cmdDescr.append("grid search for optimizing the beta-parameter of the nonconformity measure.");

		// Each entry pairs a section title with either one options object or an Object[] grouping
		// several. The General section uses a fresh CPSignGeneralOpts rather than this instance.
		final List<Pair<String,?>> opts = new ArrayList<Pair<String,?>>();
		opts.add(new Pair<String, Object[]>("Input", new Object[]{inputOpts, responseOpt, classOpt}));
		opts.add(new Pair<String, Object[]>("Modeling", new Object[]{modelOpts, nonconfArgs}));
		opts.add(new Pair<String, GridSearchOpts>("Grid Search", gsOpts));
		opts.add(new Pair<String, CVOpts>("Cross Validation", cvOpts));
		opts.add(new Pair<String, SignaturesOptions>("Signature generation", sigOpts));
		opts.add(new Pair<String, OutputFormatting>("Output", output));
		opts.add(new Pair<String, CPSignGeneralOpts>("General", new CPSignGeneralOpts()));
		logger.info(CLIUtils.buildUsageText(COMMAND_NAME, cmdDescr.toString(), opts).toString()); 
	}

	/**
	 * Things related to input
	 */
	public class Input {
		/**
		 * Input has no configure step; TuneCLA.configure resolves trainFile into
		 * CliSettings.trainUri.
		 */
		@ArgumentType(arg="[URI] or [path]")
		@Parameter(names = {"-t", "--trainfile" }, 
				description = "Training file in SMILES, SDF or JSON format", 
				required = true)
		public String trainFile;
	}

	public class GridSearchOpts {

		@ArgumentType(arg="[text]")
		@Parameter(names = {"-op", "--optimization"},
				description = "The criterion that should be used for optimizing the parameters, Options: efficiency, validity and rmse (only for regression)",
				validateWith=OptimizationTypeValidator.class)
		public String 	optimization = "efficiency";

		@ArgumentType(arg="[start:step:end]")
		@Parameter(names = { "--gamma-range" }, 
				description = "The range of gamma values that should be used, specified as 'start:step:end' (only integers allowed). The values tested will be {2^start, 2^(start+step),..,2^end}")
		public String 	gammaValues = "-5:2:3";

		@ArgumentType(arg="[start:step:end]")
		@Parameter(names = { "--cost-range" }, 
				description = "The range of cost values that should be used, specified as 'start:step:end' (only integers allowed). The values tested will be {2^start, 2^(start+step),..,2^end}")
		public String 	costValues = "-5:2:15";

		@ArgumentType(arg="[[decimal number] [decimal number]] or [[decimal number],[decimal number]]")
		@Parameter(names = { "--beta-values" }, 
				description = "(Regression) If log-normalized nonconformity measure is used, tune the beta value by giving a list of values that should be tested. Beta values must be >= 0")
		public List<String> betaValues;

		/**
		 * Returns null for null or empty text, for a part count other than three, or for any
		 * non-integer part. For example, "'-5:2:3'" becomes -5:2:3 and yields (-5, 2, 3).
		 */
		public Triplet<Integer,Integer,Integer> parseRange(String rangeString) {
			if(rangeString == null || rangeString.isEmpty()) 
				return null;
			// At most one quote is stripped at each end, and each end is checked on its own, so a
			// mismatched pair such as '1:2:3" is also accepted.
			if(rangeString.startsWith("\"") || rangeString.startsWith("'")) {
				rangeString = rangeString.substring(1);
			}
			if(rangeString.endsWith("\"") || rangeString.endsWith("'")) {
				rangeString = rangeString.substring(0, rangeString.length()-1);
			}
			// split drops trailing empty strings, so "1:2:" gives two parts and returns null.
			// "1::3" gives three parts, but the empty middle one fails parseInt and also returns
			// null.
			String[] parts = rangeString.split(":");
			if(parts.length != 3) return null;
			int[] tmp = new int[3];
			try {
				for (int i = 0; i < 3; i++){
					// parseInt does not trim, so " 1" is rejected. Neither the sign of the step
					// nor the order of start and end is checked.
					tmp[i] = Integer.parseInt(parts[i]);
				}
				return new Triplet<Integer, Integer, Integer>(tmp[0], tmp[1], tmp[2]);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		
		public void configure() {			
			// Only "rmse" and "efficiency" assign an optimization type here; any other value
			// leaves CliSettings.optimizationType as it was.
			if(optimization.equals("rmse")) {
				CliSettings.optimizationType = GridSearch.OptimizationType.OPTIMIZE_RMSE;
			} else if(optimization.equals("efficiency")){
				CliSettings.optimizationType = GridSearch.OptimizationType.OPTIMIZE_EFFICIENCY;
			}
			
			// A null from parseRange ends the run with FAULTY_ARGS. The default "-5:2:15" parses
			// to (-5, 2, 15).
			CliSettings.costRange= parseRange(costValues);
			if(CliSettings.costRange == null)
				ErrorReporter.exitWithError("Could not parse the range parameters for cost: "+costValues, ExitCode.FAULTY_ARGS);
			
			CliSettings.gammaRange = parseRange(gammaValues);
			if(CliSettings.gammaRange == null)
				ErrorReporter.exitWithError("Could not parse the range parameters for gamma: "+gammaValues, ExitCode.FAULTY_ARGS);

			// betaRange is only written when --beta-values was given; otherwise it keeps whatever
			// CliSettings already held.
			if(betaValues != null)
				CliSettings.betaRange = CLIUtils.splitArgumentsIntoDoubleList(betaValues);
			
		}
	}

	public class OutputFormatting {
		/**
		 * OutputFormatting has no configure step; TuneCLA.configure copies printAll and outputFile
		 * into CliSettings.
		 */
		@Parameter(names = {"-a", "--all" },
				description = "Print all grid search results (otherwise will just print the optimal result)" )
		public boolean  printAll;
		
		@ArgumentType(arg="[path]")
		@Parameter(names = {"-o", "--output" }, 
				description = "File to write all grid search results to")
		public File 		outputFile;
	}

	public class CVOpts {
		/**
		 * JCommander enforces that the flag is present, but the minimum of two folds is checked
		 * only in configure.
		 */
		@ArgumentType(arg="[integer]")
		@Parameter(names = {"-k", "--cv-folds" },
				description = "Number of folds in the cross validation (min 2 folds)", 
				required = true)
		public int 		cvFolds;
		
		@ArgumentType(arg="[decimal number]")
		@Parameter(names = { "-co", "--confidence" }, 
				description = "Confidence used in the cross validation, range [0,1]")
		public double 	cvConfidence = 0.80d;
		
		@ArgumentType(arg="[decimal number]")
		@Parameter(names = { "--tolerance" }, 
				description = "Allowed tolerance for validity of generated models [0,0.5]",
				validateWith=TuneToleranceValidator.class)
		public double 	cvTolerance = 0.05d;
		
		@ArgumentType(arg="[integer]")
		@Parameter(names = { "-nr", "--nr-models" }, 
				description = "Number of ACP models or CCP folds (min 1 for ACP and min 2 for CCP)")
		public Integer nrModels = AppDefaults.DEFAULT_THREADS;
		
		@ArgumentType(arg="[decimal number]")
		@Parameter(names = { "-cr", "--calibration-ratio" }, 
				description = "(ACP) Part of training set used as calibration set, range (0,1)", 
				validateWith=CalibrationRatioValidator.class)
		public double 	calibrationRatio = AppDefaults.DEFAULT_SIGNIFICANCE;
		
		@ArgumentType(arg="[integer]")
		@Parameter(names = { "--seed" }, description = "Set this flag if an explicit seed should be used in randomization of training data, default is using a random seed")
		public Long 		seedNumber;
		
		/**
		 * Fold, confidence, tolerance, model count and calibration values are read through the
		 * enclosing command's cvOpts field, which is the instance configured from
		 * TuneCLA.configure. seedNumber is read directly from this instance.
		 */
		public void configure() {
			if(cvOpts.cvFolds < 2){
				ErrorReporter.exitWithError("cvFolds must be at least 2", null);
			}
			CliSettings.cvFolds = cvOpts.cvFolds;
			CliSettings.cvConfidence = cvOpts.cvConfidence;
			CliSettings.cvCalibration = cvOpts.cvTolerance;
			CliSettings.nrModels = cvOpts.nrModels;
			CliSettings.calibrationRatio = cvOpts.calibrationRatio;
			// With --seed the randomization is fixed and repeatable; without it, a seed generator
			// based on the current time is used.
			if(seedNumber != null){
				CliSettings.seedGenerator = DefaultSeeds.createFixed(seedNumber);
			} else {
				CliSettings.seedGenerator = DefaultSeeds.createCurrentTime();
			}			
		}
	}
}

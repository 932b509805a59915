/*
 * Collects the command-line options of the crossvalidate command and copies them into static
 * fields of AppResources. The options are split into option-group objects held by the outer class,
 * and @ParametersDelegate flattens them into one parser alongside the inherited general flags.
 * configure first runs the general configuration and sets cross-validate mode. When help is
 * requested it prints usage and exits; otherwise each group copies its values in a fixed order.
 * printUsage reuses the same group objects to lay out the help text under headlines.
 */
package com.rennevik.modeling.app.cli;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParametersDelegate;
import com.rennevik.modeling.RandomSeeds;
import com.rennevik.modeling.app.AppDefaults;
import com.rennevik.modeling.app.cli2.AppResources;
import com.rennevik.modeling.app.cli2.ErrorReporter;
import com.rennevik.modeling.app.cli.sharedargs.ClassificationLabelOption;
import com.rennevik.modeling.app.cli.sharedargs.NonconfMeasureOption;
import com.rennevik.modeling.app.cli.sharedargs.SignaturesOptions;
import com.rennevik.modeling.app.cli.validators.CPTypeInteger;
import com.rennevik.modeling.app.cli.validators.CalibrationRatioValidator;
import com.rennevik.modeling.app.cli.validators.ImplMethodValidator;

import java.util.ArrayList;
import java.util.List;

import org.javatuples.Pair;

public class CrossValidateCLA extends CPSignGeneralOpts {
	public static final String COMMAND_NAME = "crossvalidate";

	public CrossValidateCLA() {

	}

	/**
	 * Cross-validation settings. Being an inner class, its configure reads the enclosing command's
	 * cvOpts field, which holds this same instance.
	 */
	public class CVOpts {

		/**
		 * Required, so the parser rejects a run without it; the lower bound of 2 is enforced only
		 * later, in configure.
		 */
		@ArgumentType(arg = ArgumentType.INTEGER)
		@Parameter(
				names = { "-k",
						"--cv-folds" },
				description = "Number of folds in cross validation (min 2 folds)",
				required = true)
		public int cvFolds;

		/**
		 * The default of 0.8 applies when the flag is absent; the [0,1] range in the description
		 * is not checked in this class.
		 */
		@ArgumentType(arg = ArgumentType.DECIMAL_NUMBER)
		@Parameter(names = { "-co", "--confidence" },
				description = "Confidence used in cross validation (range [0,1])"

		)
		public double cvConfidence = 0.8;

		@ArgumentType(arg = ArgumentType.INTEGER)
		@Parameter(names = { "-nr", "--nr-models" },
				description = "Number of ACP models or CCP folds (min 1 for ACP and min 2 for CCP)")
		public Integer nrModels = AppDefaults.DEFAULT_MIN_COUNT;

		@ArgumentType(arg = ArgumentType.DECIMAL_NUMBER)
		@Parameter(
				names = { "-cr",
						"--calibration-ratio" },
				description = "(ACP) Part of training set used as calibration set, range (0,1)",
				validateWith = CalibrationRatioValidator.class)
		public Double calibrationRatio = AppDefaults.DEFAULT_THRESHOLD;

		/**
		 * Parsed as a Long; when absent it stays null and configure picks a random seed instead.
		 */
		@ArgumentType(arg = ArgumentType.INTEGER)
		@Parameter(names = {
				"--seed" }, description = "Set this flag if an explicit seed should be used in randomization of "
						+ "training data, default is using a random seed")
		public Long seedNumber;

		public void configure() {
			// A value such as 1 is reported through ErrorReporter.fail before anything is copied
			// into AppResources.
			if (cvOpts.cvFolds < 2) {
				ErrorReporter.fail("Parameter -k [--cv-folds] must be at least 2");
			}
			AppResources.cvFolds = CrossValidateCLA.this.cvOpts.cvFolds;
			AppResources.cvConfidence = CrossValidateCLA.this.cvOpts.cvConfidence;
			AppResources.nrModels = CrossValidateCLA.this.cvOpts.nrModels;
			AppResources.calibrationRatio = CrossValidateCLA.this.cvOpts.calibrationRatio;
			// An explicit seed such as --seed 42 gives RandomSeeds.fromSeed(42), so repeated runs
			// randomize the training data the same way; without it each run uses
			// RandomSeeds.randomSeed().
			if (seedNumber != null) {
				AppResources.seed = RandomSeeds.fromSeed(seedNumber.longValue());
			} else {
				AppResources.seed = RandomSeeds.randomSeed();
			}
		}
	}

	public class Input {

		@ArgumentType(arg = ArgumentType.URI_OR_PATH)
		@Parameter(names = { "-t",
				"--trainfile" }, description = "Training file in SMILES, SDF or JSON format", required = true)
		public String trainFile;

		@ArgumentType(arg = ArgumentType.TEXT)
		@Parameter(names = { "-rn",
				"--response-name" }, description = "(SDFile) Name of response value to model, should match "
						+ "a property in the train file\n" + "(SMILES file) Name of the column to model, " + "should "
								+ "match header of that column")
		public String property;

		public void configure() {
			AppResources.responseName = property;
			// A null trainFile gives a null URI; an unparseable one is reported with the flag name
			// by getURIIfAny.
			AppResources.trainUri = CLIUtils.getURIIfAny(trainFile, "-t [--trainfile]");

		}

	}

	public class ModelingOpts {
		/**
		 * The validator class checks the value at parse time, and configure copies the integer to
		 * AppResources unchanged.
		 */
		@ArgumentType(arg = ArgumentType.INTEGER)
		@Parameter(names = { "-c", "--cptype" }, description = "Model type: 1) ACP classification, 2) "
				+ "ACP regression, 3) CCP classification, 4) CCP regression",
				validateWith = CPTypeInteger.CPTypeNoTCPInteger.class, required = true)
		public Integer cptype;

		@ArgumentType(arg = ArgumentType.TEXT_MATCH_ONE_OF)
		@Parameter(names = { "-i", "--impl" }, description = "Options: liblinear or libsvm",
				validateWith = ImplMethodValidator.class)
		public String implMethod = "liblinear";

		@ArgumentType(arg = ArgumentType.NUMBER)
		@Parameter(names = { "--cost" }, description = "User defined Cost value in SVM training")
		public Double userDefinedCOST;

		@ArgumentType(arg = ArgumentType.NUMBER)
		@Parameter(names = { "--gamma" },
				description = "User defined Gamma value in SVM training (only used in libsvm)")
		public Double userDefinedGAMMA;

		@ArgumentType(arg = ArgumentType.NUMBER)
		@Parameter(names = { "--epsilon" }, description = "User defined Epsilon value in SVM training")
		public Double userDefinedEPSILON;

		public void configure() {
			AppResources.cpType = cptype;
			// Maps the implementation name to a numeric code, liblinear to 1 and libsvm to 2; any
			// other string leaves AppResources.implType as it was.
			if (implMethod.equals("liblinear")) {
				AppResources.implType = 1;
			} else if (implMethod.equals("libsvm")) {
				AppResources.implType = 2;
			}
			// Cost, gamma and epsilon stay null unless given, and nulls are copied through as they
			// are.
			AppResources.userCost = userDefinedCOST;
			AppResources.userGamma = userDefinedGAMMA;
			AppResources.userEpsilon = userDefinedEPSILON;
		}
	}

	/**
	 * Each delegate's fields are parsed as if declared on this class, so the objects must exist
	 * before parsing; hence the eager initializers.
	 */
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
		// Runs the general flag handling (license, logging, timing) before the command's own
		// settings.
		super.configure();
		AppResources.crossValidateMode = true;

		// usage is the inherited -h flag; AppResources.exit() follows the printout, so no option
		// group is configured for a help request.
		if (usage) {
			printUsage();
			AppResources.exit();
		}

		// Cross-validation values and the seed are set first, then input, signature, modeling,
		// label and nonconformity settings.
		cvOpts.configure();
		inputOpts.configure();
		sigOpts.configure();
		modelOpts.configure();
		classLabels.configure();
		nonconfArgs.configure();
	}

	public void printUsage() {
		logger.debug("crossvalidate is printing usage");

		StringBuilder b = new StringBuilder();
		b.append(
				"Command crossvalidate performs a k-fold cross validation of the given dataset. This give an "
						+ "estimate on how good predictions will be given this dataset and these settings.");

		// Each pair holds a headline and either one option object or an array of them; an array is
		// printed as one section under a single headline, as with Input plus class labels.
		List<Pair<String, Object>> argumentLists = new ArrayList<Pair<String, Object>>();
		argumentLists.add(new Pair<String, Object>("Input", new Object[] { inputOpts, classLabels }));
		argumentLists.add(new Pair<String, Object>("Modeling", new Object[] { modelOpts, nonconfArgs }));
		argumentLists.add(new Pair<String, Object>("Cross Validation", cvOpts));
		argumentLists.add(new Pair<String, Object>("Signature generation", sigOpts));
		// A fresh general-options instance is enough, since only its parameter annotations and
		// defaults are read for the help text.
		argumentLists.add(new Pair<String, Object>("General", new CPSignGeneralOpts()));

		logger.info(CLIUtils.buildUsageText(COMMAND_NAME, b.toString(), argumentLists));
	}

}

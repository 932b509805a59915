/*
 * Declares the train command's options and copies them into CliSettings once JCommander has parsed
 * them. Most groups come from sharedargs and are attached with @ParametersDelegate, while the
 * inner TrainOpts adds model count, calibration ratio, stratified splitting, percentiles and seed.
 * configure runs the parent's configure, sets CliSettings.train, handles a usage request and then
 * configures each group in turn. printUsage arranges the same groups into headed sections for
 * CLIUtils.buildUsageText.
 */
package com.rennevik.modeling.app.cli2;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;
import com.rennevik.modeling.DefaultSeeds;
import com.rennevik.modeling.app.AppDefaults;
import com.rennevik.modeling.app.cli.sharedargs.ClassificationLabelOption;
import com.rennevik.modeling.app.cli.sharedargs.EncryptionOptions;
import com.rennevik.modeling.app.cli.sharedargs.ModelingOptions;
import com.rennevik.modeling.app.cli.sharedargs.NonconfMeasureOption;
import com.rennevik.modeling.app.cli.sharedargs.OSGiOptions;
import com.rennevik.modeling.app.cli.sharedargs.SDFResponseOption;
import com.rennevik.modeling.app.cli.sharedargs.SignaturesOptions;
import com.rennevik.modeling.app.cli.sharedargs.TrainInputOptions;
import com.rennevik.modeling.app.cli.validators.CalibrationRatioValidator;
import com.rennevik.modeling.app.output.ErrorReporter;
import com.rennevik.modeling.app.cli.CliSettings;

import java.util.ArrayList;
import java.util.List;

import org.javatuples.Pair;

@Parameters(commandDescription = "train ACP or CCP models")
public class TrainCLA extends CPSignGeneralOpts {

	public static final String COMMAND_NAME = "train";

	@ParametersDelegate
	public OSGiOptions osgiCommands = new OSGiOptions();

	@ParametersDelegate
	public ModelingOptions modelOpts = new ModelingOptions.ModelTrain();
	@ParametersDelegate
	public ModelingOptions svmOpts = new ModelingOptions.ModelSVMParams();

	@ParametersDelegate
	public EncryptionOptions encrOpts = new EncryptionOptions.EncryptionOptionsPrecompTrain();

	@ParametersDelegate
	private SDFResponseOption responseOpt = new SDFResponseOption();

	@ParametersDelegate
	private ClassificationLabelOption classOpt = new ClassificationLabelOption();

	@ParametersDelegate
	public SignaturesOptions signOpts = new SignaturesOptions();
	
	@ParametersDelegate
	private NonconfMeasureOption nonconfArgs = new NonconfMeasureOption();

	@ParametersDelegate
	private TrainInputOptions inputOpts = new TrainInputOptions();

	@ParametersDelegate
	private TrainOpts trainOpts = new TrainOpts();

	@Override
	public void configure() {
		super.configure();
		// Unlike predict, the train flag is set before the usage check, so it is already true when
		// printUsage runs.
		CliSettings.train = true;
		if(usage){
			this.printUsage();
			ErrorReporter.exit();
		}
		responseOpt.configure();
		classOpt.configure();
		signOpts.configure();
		osgiCommands.configure();
		modelOpts.configure();
		svmOpts.configure();
		encrOpts.configure();
		inputOpts.configure();
		trainOpts.configure();
		nonconfArgs.configure();
	}	

	public void printUsage(){
		logger.debug("train is printing usage");
		// 200 is only the initial capacity; the two appended sentences grow the builder as needed.
		StringBuilder declaration = new StringBuilder(200);
		declaration.append("Train an Aggragated Conformal Predictor (ACP) or Cross Conformal Predictor (CCP). The trained models can later be used in predictions.");
		declaration.append(" It is also possible to run train for a Transductive Conformal Predictor (TCP), but that only means precomputing the training data " +
				"and setting SVM options so that they don't need to be supplied when predicting new examples at a later stage.");
		List<Pair<String,Object>> groups = new ArrayList<Pair<String,Object>>();
		// Input and modeling each group several option objects under one heading as an array, and
		// the OSGi options appear under Output.
		groups.add(new Pair<String,Object>("Input",new Object[]{inputOpts,responseOpt,classOpt}));
		groups.add(new Pair<String,Object>("Training",this.trainOpts));
		groups.add(new Pair<String,Object>("Modeling",new Object[]{modelOpts,svmOpts,nonconfArgs}));
		groups.add(new Pair<String,Object>("Signature generation",signOpts));
		groups.add(new Pair<String,Object>("Output",osgiCommands));
		groups.add(new Pair<String,Object>("Encryption",encrOpts));
		groups.add(new Pair<String,Object>("General",new CPSignGeneralOpts()));

		// The result of buildUsageText is turned into a String before being logged at info level.
		logger.info(CLIUtils.buildUsageText(COMMAND_NAME, declaration.toString(), groups).toString());
	}
	
	public class TrainOpts {
		/**
		 * Defaults to AppDefaults.DEFAULT_THREADS and is copied unchanged into
		 * CliSettings.nrModels.
		 */
		@ArgumentType(arg="[integer]")
		@Parameter(names={"-nr","--nr-models"}, description="(ACP/CCP) Number of ACP models or CCP folds (min 1 for ACP and min 2 for CCP)")
		public Integer nrModels = AppDefaults.DEFAULT_THREADS;

        /**
         * CalibrationRatioValidator checks the value during parsing; the default comes from
         * AppDefaults.DEFAULT_SIGNIFICANCE.
         */
        @ArgumentType(arg="[decimal number]")
		@Parameter(names={"-cr","--calibration-ratio"}, description="(ACP) Part of training set used as calibration set, range (0,1)",  
				validateWith= CalibrationRatioValidator.class)
		public Double calibrationRatio = AppDefaults.DEFAULT_SIGNIFICANCE;
		
		@Parameter(names={"--stratified"}, description="(ACP/CCP classification) Stratified splitting of calibration- and proper training set")
		public boolean stratifiedSplitting = false;

		/**
		 * Defaults to AppDefaults.DEFAULT_MAX_ITERATIONS, whereas predict's --percentiles defaults
		 * to 0.
		 */
		@ArgumentType(arg="[integer]")
        @Parameter(names = {"--percentiles"}, description="The maximum number of molecules used for calculating percentiles. This is a very time consuming step in the training. Percentiles are only used for image rendering and calculating gradients for predictions, save time and set this flag to 0 if neither of this will be used.")
        public Integer maxNumMolsForPercentiles = AppDefaults.DEFAULT_MAX_ITERATIONS;
		
		/**
		 * Stays null unless --seed is given, and configure uses that null to choose between a
		 * fixed and a time-based seed generator.
		 */
		@ArgumentType(arg="[integer]")
		@Parameter(names="--seed", description="Set this flag if an explicit seed should be used in randomization of training data, default is using a random seed")
	    public Long seedNumber;
		
		public void configure() {
			CliSettings.nrModels = nrModels;
            CliSettings.calibrationRatio = calibrationRatio;
            CliSettings.stratifiedSampling = stratifiedSplitting;
            CliSettings.percentiles=maxNumMolsForPercentiles;
            // Without --seed the generator comes from DefaultSeeds.createCurrentTime; with --seed
            // 42 it is DefaultSeeds.createFixed(42).
            if(seedNumber==null){
                CliSettings.seedGenerator = DefaultSeeds.createCurrentTime();
            }
            else{
            	CliSettings.seedGenerator = DefaultSeeds.createFixed(seedNumber.longValue());
            }
		}
	}
}

/*
 * Reads the options of the train command and copies them into the static fields of AppResources,
 * where the training run picks them up. JCommander fills the public and private delegate objects
 * from the command line, and each delegate owns one group of flags. configure() then marks train
 * mode, handles the usage flag, and calls each delegate's own configure() in a fixed order.
 * printUsage() groups the same delegates under titled categories so that the help text matches the
 * flags this command accepts.
 */
package com.rennevik.modeling.app.cli;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;
import com.rennevik.modeling.app.cli2.AppResources;
import com.rennevik.modeling.app.AppDefaults;
import com.rennevik.modeling.app.cli.sharedargs.ClassificationLabelOption;
import com.rennevik.modeling.app.cli.sharedargs.EncryptionOptions;
import com.rennevik.modeling.app.cli.sharedargs.ModelingOptions;
import com.rennevik.modeling.app.cli.sharedargs.NonconfMeasureOption;
import com.rennevik.modeling.app.cli.sharedargs.OSGiOptions;
import com.rennevik.modeling.app.cli.sharedargs.SDFResponseOption;
import com.rennevik.modeling.app.cli.sharedargs.SignaturesOptions;
import com.rennevik.modeling.app.cli.validators.CalibrationRatioValidator;
import com.rennevik.modeling.RandomSeeds;

import java.util.ArrayList;
import java.util.List;

import org.javatuples.Pair;

/**
 * Registers the command description that JCommander shows, while COMMAND_NAME is the name used as
 * the heading of the usage text built by printUsage.
 */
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

    /**
     * Input and TrainOpts are inner classes, so their configure methods can read this command's
     * fields directly.
     */
    @ParametersDelegate
    private Input inputOpts = new Input();

    @ParametersDelegate
    private TrainOpts trainOpts = new TrainOpts();

    @Override
    public void configure() {
        // The inherited general options are configured before anything else, so the usage flag
        // tested below has already been handled by the base class.
        super.configure();
        AppResources.isTrainMode = true;

        // When usage is requested, the help text is printed and AppResources.exit() is called
        // before any delegate is configured, so none of the option values are copied for a
        // help-only call.
        if (usage) {
            printUsage();
            AppResources.exit();
        }

        // Each delegate writes its own fields of AppResources, and the order here is the order in
        // which those writes happen.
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

    public void printUsage() {
        logger.debug("train is printing usage");
        StringBuilder description = new StringBuilder(200);
        description.append("Train an Aggragated Conformal Predictor (ACP) or Cross Conformal Predictor (CCP). The trained models can later be used in predictions.");
        description.append(" It is also possible to run train for a Transductive Conformal Predictor (TCP), but that only means precomputing the training data and setting SVM options so that they don't need to be supplied when predicting new examples at a later stage.");

        // Each Pair holds a category title and either a single options object or an Object array
        // of several, and buildUsageText lists their flags under that title.
        List<Pair<String, Object>> categories = new ArrayList<Pair<String, Object>>();
        categories.add(new Pair<String, Object>("Input", new Object[]{inputOpts, responseOpt, classOpt}));
        categories.add(new Pair<String, Object>("Training", trainOpts));
        categories.add(new Pair<String, Object>("Modeling", new Object[]{modelOpts, svmOpts, nonconfArgs}));
        categories.add(new Pair<String, Object>("Signature generation", signOpts));
        categories.add(new Pair<String, Object>("Output", osgiCommands));
        categories.add(new Pair<String, Object>("Encrypt/compress", encrOpts));
        // A new CPSignGeneralOpts instance is passed so that the general flags appear under their
        // own heading.
        categories.add(new Pair<String, Object>("General", new CPSignGeneralOpts()));

        logger.info(CLIUtils.buildUsageText(COMMAND_NAME, description.toString(), categories).toString());
    }

    public class Input {
        @Parameter(names = {"-t", "--trainfile"}, description = "Training file in SMILES, SDF or JSON format")
        @ArgumentType(arg = "[URI] or [path]")
        public String trainFile;


        @Parameter(names = {"-m", "--modelfile"}, description = "Model file with precomputed data")
        @ArgumentType(arg = "[URI] or [path]")
        public String modelFile;

        public void configure() {
            // Both file flags are optional here, and the flag text is passed together with each
            // value to CLIUtils.getURIIfAny.
            AppResources.trainFileUri = CLIUtils.getURIIfAny(inputOpts.trainFile, "-t [--trainfile]");
            AppResources.modelFileUri = CLIUtils.getURIIfAny(inputOpts.modelFile, "-m [--modelfile]");
        }
    }

    public class TrainOpts {

        @Parameter(names = {"-nr", "--nr-models"}, description = "(ACP/CCP) Number of ACP models or CCP folds (min 1 for ACP and min 2 for CCP)")
        @ArgumentType(arg = "[integer]")
        public Integer nrModels = AppDefaults.DEFAULT_MIN_COUNT;

        /**
         * CalibrationRatioValidator checks the value while JCommander parses it, before
         * configure() copies it.
         */
        @Parameter(names = {"-cr", "--calibration-ratio"}, description = "(ACP) Part of training set used as calibration set, range (0,1)", validateWith = CalibrationRatioValidator.class)
        @ArgumentType(arg = "[decimal number]")
        public Double calibrationRatio = AppDefaults.DEFAULT_THRESHOLD;

        /**
         * A value of 0 is the documented way to skip the percentile step when images and gradients
         * are not needed.
         */
        @Parameter(names = "--percentiles", description = "(ACP/CCP) The maximum number of molecules used for calculating percentiles. This is a very time consuming step in the training. Percentiles are only used for image rendering and calculating gradients for predictions, save time and set this flag to 0 if neither of this will be used.")
        @ArgumentType(arg = "[integer]")
        public Integer maxNumMolsForPercentiles = AppDefaults.DEFAULT_MAX_COUNT;

        @Parameter(names = "--seed", description = "Set this flag if an explicit seed should be used in randomization of training data, default is using a random seed")
        @ArgumentType(arg = "[integer]")
        public Long seedNumber;

        public void configure() {
            AppResources.nrModels = nrModels;

            AppResources.calibrationRatio = calibrationRatio;
            AppResources.maxNumMolsForPercentiles = maxNumMolsForPercentiles;

            // A given --seed goes through RandomSeeds.withSeed, and without one
            // RandomSeeds.withRandomSeed is used, so AppResources.randomSeed is always set after
            // this method.
            if (seedNumber != null)
                AppResources.randomSeed = RandomSeeds.withSeed(seedNumber);
            else
                AppResources.randomSeed = RandomSeeds.withRandomSeed();
        }
    }

}

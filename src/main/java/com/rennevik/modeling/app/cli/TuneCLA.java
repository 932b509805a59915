/*
 * Reads the options of the tune command, which runs a grid search over cost, gamma and optionally
 * beta, and stores the results in AppResources. JCommander fills the delegate objects. configure()
 * sets tune mode, handles usage, then configures signatures, modeling, response, labels, grid
 * search, cross-validation and the nonconformity measure in that order. After that it copies the
 * train file and output settings directly. GridSearchOpts turns the 'start:step:end' strings into
 * integer triplets, and CVOpts checks the fold count and picks the random seed, so a bad range or
 * too few folds stops the run through ErrorReporter.failWithUsage.
 */
package com.rennevik.modeling.app.cli;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParametersDelegate;
import com.rennevik.modeling.app.cli2.AppResources;
import com.rennevik.modeling.app.cli2.ErrorReporter;
import com.rennevik.modeling.app.AppDefaults;
import com.rennevik.modeling.app.cli.sharedargs.ClassificationLabelOption;
import com.rennevik.modeling.app.cli.sharedargs.ModelingOptions;
import com.rennevik.modeling.app.cli.sharedargs.NonconfMeasureOption;
import com.rennevik.modeling.app.cli.sharedargs.SDFResponseOption;
import com.rennevik.modeling.app.cli.sharedargs.SignaturesOptions;
import com.rennevik.modeling.app.cli.validators.CalibrationRatioValidator;
import com.rennevik.modeling.app.cli.validators.OptimizationTypeValidator;
import com.rennevik.modeling.app.cli.validators.TuneToleranceValidator;
import com.rennevik.modeling.gridsearch.GridSearch;
import com.rennevik.modeling.RandomSeeds;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.javatuples.Pair;
import org.javatuples.Triplet;

public class TuneCLA extends CPSignGeneralOpts {

    public static final String COMMAND_NAME = "tune";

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
        super.configure();
        // The mode flag is set before the usage check, so it is already set even when only help is
        // printed.
        AppResources.isTuneMode = true;

        if (usage) {
            printUsage();
            // Exiting here comes before any delegate's configure(), so a help call does not hit
            // the range or fold checks below.
            AppResources.exit();
        }

        sigOpts.configure();
        modelOpts.configure();
        responseOpt.configure();
        classOpt.configure();
        gsOpts.configure();
        cvOpts.configure();
        nonconfArgs.configure();

        // The Input delegate has no configure method, so its single required flag is turned into a
        // URI here.
        AppResources.trainFileUri = CLIUtils.getURIIfAny(inputOpts.trainFile, "-t [--trainfile]");

        // OutputFormatting only holds values, and both of them are copied as they are.
        AppResources.printAll = output.printAll;
        AppResources.outputFile = output.outputFile;
    }

    public void printUsage() {
        logger.debug("tune is printing usage");
        // The capacity of 1500 only sizes the first buffer, and the builder grows if the text is
        // longer.
        StringBuilder description = new StringBuilder(1500);

        description
                .append("Perform an exhaustive grid search to find optimal parameter values for Cost and Gamma. For regression problems using the log-normalized ");
        description
                .append("nonconformity measure, it is also possible to grid search for optimizing the beta-parameter of the nonconformity measure.");

        List<Pair<String, Object>> categories = new ArrayList<Pair<String, Object>>();
        categories.add(new Pair<String, Object>("Input", new Object[]{inputOpts, responseOpt, classOpt}));
        categories.add(new Pair<String, Object>("Modeling", new Object[]{modelOpts, nonconfArgs}));
        categories.add(new Pair<String, Object>("Grid Search", gsOpts));
        categories.add(new Pair<String, Object>("Cross Validation", cvOpts));
        categories.add(new Pair<String, Object>("Signature generation", sigOpts));
        categories.add(new Pair<String, Object>("Output", output));
        // A new CPSignGeneralOpts instance stands for the general flags shown under the General
        // heading.
        categories.add(new Pair<String, Object>("General", new CPSignGeneralOpts()));

        logger.info(CLIUtils.buildUsageText(COMMAND_NAME, description.toString(), categories).toString());
    }

    public class Input {

        @Parameter(names = {"-t", "--trainfile"}, description = "Training file in SMILES, SDF or JSON format", required = true)
        @ArgumentType(arg = "[URI] or [path]")
        public String trainFile;
    }

    /**
     * An inner class, so configure() reads the outer gsOpts field, which refers to this same
     * instance as filled by JCommander.
     */
    public class GridSearchOpts {
        /**
         * OptimizationTypeValidator checks the text during parsing, and configure() later maps it
         * to a GridSearch.OptimizationType.
         */
        @Parameter(names = {"-op", "--optimization"}, description = "The criterion that should be used for optimizing the parameters, Options: efficiency, validity and rmse (only for regression)", validateWith = OptimizationTypeValidator.class)
        @ArgumentType(arg = "[text]")
        public String optimization = "efficiency";

        /**
         * Both default ranges use step 2, so gamma "-5:2:3" gives the exponents -5, -3, -1, 1 and
         * 3, and the values tested are 2 raised to those exponents.
         */
        @Parameter(names = "--gamma-range", description = "The range of gamma values that should be used, specified as 'start:step:end' (only integers allowed). The values tested will be {2^start, 2^(start+step),..,2^end}")
        @ArgumentType(arg = "[start:step:end]")
        public String gammaValues = "-5:2:3";

        @Parameter(names = "--cost-range", description = "The range of cost values that should be used, specified as 'start:step:end' (only integers allowed). The values tested will be {2^start, 2^(start+step),..,2^end}")
        @ArgumentType(arg = "[start:step:end]")
        public String costValues = "-5:2:15";

        @Parameter(names = "--beta-values", description = "(Regression) If log-normalized nonconformity measure is used, tune the beta value by giving a list of values that should be tested. Beta values must be >= 0")
        @ArgumentType(arg = "[[decimal number] [decimal number]] or [[decimal number],[decimal number]]")
        public List<String> betaValues;

        /**
         * Returns null instead of throwing on any input it cannot use, so the caller decides how
         * to report the error.
         */
        public Triplet<Integer, Integer, Integer> parseRange(String rangeArg) {
            if (rangeArg == null || rangeArg.isEmpty())
                return null;

            // One leading and one trailing single or double quote are removed separately, so
            // "'1:2:3'" and "1:2:3'" both become "1:2:3".
            String str = rangeArg;
            if (rangeArg.startsWith("\"") || rangeArg.startsWith("'"))
                str = rangeArg.substring(1);
            if (str.endsWith("\"") || str.endsWith("'"))
                str = str.substring(0, str.length() - 1);
            // String.split drops trailing empty strings, so "1:2:" gives two parts and returns
            // null, the same as "1:2".
            String[] parts = str.split(":");
            if (parts.length != 3)
                return null;
            int start;
            int step;
            int end;
            // For "-5:2:15" this gives start -5, step 2 and end 15, and a part such as "a" or
            // "1.5" makes parseInt throw, which returns null.
            try {
                start = Integer.parseInt(parts[0]);
                step = Integer.parseInt(parts[1]);
                end = Integer.parseInt(parts[2]);
            } catch (NumberFormatException nfe) {
                return null;
            }
            return new Triplet<Integer, Integer, Integer>(start, step, end);
        }

        public void configure() {
            // Only "rmse" and "efficiency" are matched, and any other accepted text leaves
            // AppResources.optimizationType unchanged.
            if (gsOpts.optimization.equals("rmse"))
                AppResources.optimizationType = GridSearch.OptimizationType.OPTIMIZE_RMSE;
            else if (gsOpts.optimization.equals("efficiency"))
                AppResources.optimizationType = GridSearch.OptimizationType.OPTIMIZE_EFFICIENCY;

            // Cost is parsed and checked before gamma, so when both are bad only the cost error is
            // reported.
            AppResources.costRange = parseRange(gsOpts.costValues);
            if (AppResources.costRange == null)
                ErrorReporter.failWithUsage("Could not parse the range parameters for cost: " + gsOpts.costValues, null);

            AppResources.gammaRange = parseRange(gsOpts.gammaValues);
            if (AppResources.gammaRange == null)
                ErrorReporter.failWithUsage("Could not parse the range parameters for gamma: " + gsOpts.gammaValues, null);

            // Beta values are optional, and AppResources.betaValues is only written when
            // --beta-values was given.
            if (betaValues != null) {
                AppResources.betaValues = CLIUtils.splitArgumentsIntoDoubleList(betaValues);
            }
        }
    }

    public class OutputFormatting {

        @Parameter(names = {"-a", "--all"}, description = "Print all grid search results (otherwise will just print the optimal result)")
        public boolean printAll;

        @Parameter(names = {"-o", "--output"}, description = "File to write all grid search results to")
        @ArgumentType(arg = "[path]")
        public File outputFile;
    }

    public class CVOpts {

        /**
         * The field is a primitive int marked required, so JCommander rejects a missing value, and
         * configure() checks that it is at least 2.
         */
        @Parameter(names = {"-k", "--cv-folds"}, description = "Number of folds in the cross validation (min 2 folds)", required = true)
        @ArgumentType(arg = "[integer]")
        public int cvFolds;

        @Parameter(names = {"-co", "--confidence"}, description = "Confidence used in the cross validation, range [0,1]")
        @ArgumentType(arg = "[decimal number]")
        public double cvConfidence = 0.80;

        /**
         * TuneToleranceValidator checks the tolerance at parse time, while the confidence has no
         * validator here.
         */
        @Parameter(names = "--tolerance", description = "Allowed tolerance for validity of generated models [0,0.5]", validateWith = TuneToleranceValidator.class)
        @ArgumentType(arg = "[decimal number]")
        public double cvTolerance = 0.05;

        @Parameter(names = {"-nr", "--nr-models"}, description = "Number of ACP models or CCP folds (min 1 for ACP and min 2 for CCP)")
        @ArgumentType(arg = "[integer]")
        public Integer nrModels = AppDefaults.DEFAULT_MIN_COUNT;

        @Parameter(names = {"-cr", "--calibration-ratio"}, description = "(ACP) Part of training set used as calibration set, range (0,1)", validateWith = CalibrationRatioValidator.class)
        @ArgumentType(arg = "[decimal number]")
        public double calibrationRatio = AppDefaults.DEFAULT_THRESHOLD;

        @Parameter(names = "--seed", description = "Set this flag if an explicit seed should be used in randomization of training data, default is using a random seed")
        @ArgumentType(arg = "[integer]")
        public Long seedNumber;

        public void configure() {
            // For example, -k 1 fails with usage here, while -k 2 passes.
            if (cvOpts.cvFolds < 2)
                ErrorReporter.failWithUsage("cvFolds must be at least 2", null);

            AppResources.cvFolds = cvOpts.cvFolds;

            AppResources.cvConfidence = cvOpts.cvConfidence;

            AppResources.cvTolerance = cvOpts.cvTolerance;

            AppResources.nrModels = cvOpts.nrModels;

            AppResources.calibrationRatio = cvOpts.calibrationRatio;

            // The seed is chosen the same way as in the train command, so the same --seed value
            // gives the same RandomSeeds.withSeed call.
            if (seedNumber != null)
                AppResources.randomSeed = RandomSeeds.withSeed(seedNumber);
            else
                AppResources.randomSeed = RandomSeeds.withRandomSeed();

        }
    }
}

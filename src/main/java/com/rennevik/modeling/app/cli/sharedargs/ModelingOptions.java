/*
 * Groups the JCommander option holders for the modeling step. Each nested subclass declares its
 * own -c/--cptype, -i/--impl or SVM parameter fields, and its configure method copies the parsed
 * values into static fields of CliSettings. ModelTrain and ModelNoTCP differ only in the validator
 * and description on the model type, which lets a command leave out type 5. ModelPredict fixes the
 * method to 1 instead of reading an implementation option. All subclasses write the same
 * CliSettings fields, so the last configure called wins. Other option classes that read
 * CliSettings.cpType need a model-type configure to have run first.
 */
package com.rennevik.modeling.app.cli.sharedargs;

import com.beust.jcommander.Parameter;
import com.rennevik.modeling.app.cli2.ArgumentType;
import com.rennevik.modeling.app.cli.CliSettings;
import com.rennevik.modeling.app.cli.validators.CPTypeInteger;
import com.rennevik.modeling.app.cli.validators.ImplMethodValidator;
import com.rennevik.modeling.app.cli.validators.NonNegativeNumber;

/**
 * JCommander options for the models
 */
public abstract class ModelingOptions {

    /** Selector implementation library for model training. */
    public static class ModelTrain extends ModelingOptions{
        /**
         * Marked required, so JCommander's parse fails when -c is missing, before configure is
         * ever reached; CPTypeInteger validates the number against the 1 to 5 types listed in the
         * description.
         */
        @ArgumentType(arg="[integer]")
        @Parameter(names = {"-c","--cptype"}, description =
                "Model type: 1) ACP classification, 2) ACP regression, 3) CCP classification, 4) CCP regression, 5) TCP classification",
                required = true,
                validateWith = CPTypeInteger.class)
        public Integer cptype;

        /**
         * Defaults to liblinear, so when -i is absent configure maps it to method 1.
         */
        @ArgumentType(arg="[text]")
        @Parameter(names = {"-i","--impl"}, description =
                "Options: liblinear or libsvm",
                validateWith = ImplMethodValidator.class)
        public String implMethod = "liblinear";

        /**
         * Apply the parsed model options to the CLI configuration state.
         */
        public void configure() {
            // Stored as given; NonconfMeasureOption.configure branches on this numbering (1/3
            // classification, 2/4 regression, 5 TCP).
            CliSettings.cpType = this.cptype;
            // 1 = liblinear, 2 = libsvm
            if (implMethod.equals("liblinear")) {
                // The checks use equals, so they are case-sensitive; a string matching neither
                // name leaves CliSettings.method as it was before this call.
                CliSettings.method = 1;
            } else if (implMethod.equals("libsvm")) {
                CliSettings.method = 2;
            }
        }

    }

    /** Selector implementation library for model training. Without TCP possible for the model*/
    public static class ModelNoTCP extends ModelingOptions{
        /**
         * Same option names as ModelTrain, but the nested CPTypeNoTCPInteger validator is used and
         * the description stops at 4, so commands built with this holder do not offer TCP
         * classification.
         */
        @ArgumentType(arg="[integer]")
        @Parameter(names = {"-c","--cptype"},
                description =  "Model type: 1) ACP classification, 2) ACP regression, 3) CCP classification, 4) CCP regression",
                required = true,
                validateWith = CPTypeInteger. CPTypeNoTCPInteger.class)
        public Integer cptype;

        @ArgumentType(arg="[text]")
        @Parameter(names = {"-i","--impl"}, description =
                "Options: liblinear or libsvm",
                validateWith = ImplMethodValidator.class)
        public String implMethod = "liblinear";

        /**
         * Apply the parsed model options to the CLI configuration state.
         */
        public void configure() {
            // Same mapping as ModelTrain.configure, including leaving the method untouched for an
            // unmatched string.
            CliSettings.cpType = this.cptype;
            // 1 = liblinear, 2 = libsvm
            if (implMethod.equals("liblinear")) {
                CliSettings.method = 1;
            } else if (implMethod.equals("libsvm")) {
                CliSettings.method = 2;
            }
        }

    }

    /** Selector implementation library for model predictions. */
    public static class ModelPredict extends  ModelingOptions{
        /**
         * This holder has no -i option, so the implementation is not read from the command line
         * here.
         */
        @ArgumentType(arg="[integer]")
        @Parameter(names = {"-c","--cptype"}, description =
                "Model type: 1) ACP classification, 2) ACP regression, 3) CCP classification, 4) CCP regression, 5) TCP classification",
                required = true,
                validateWith = CPTypeInteger.class)
        public Integer cptype;

        /**
         * Apply the parsed model options to the CLI configuration state.
         */
        public void configure(){
            CliSettings.cpType = this.cptype;
            // Set unconditionally to 1, the same value ModelTrain uses for liblinear.
            CliSettings.method = 1;
        }
    }

    /** Option for SVM training. */
    public static class ModelSVMParams extends ModelingOptions{
        /**
         * Defaults used when a flag is absent are cost 50.0, gamma 0.002, epsilon 0.001 and
         * epsilon-SVR 0.1, and each flag passes through the NonNegativeNumber validator.
         */
        @ArgumentType(arg="[number]")
        @Parameter(names = {"--cost"}, description =
                "User defined Cost value in SVM training",
                validateWith = NonNegativeNumber.class)
        public Double userDefinedCOST = 50.0;

        /**
         * Copied into CliSettings even when liblinear is the chosen method.
         */
        @ArgumentType(arg="[number]")
        @Parameter(names = {"--gamma"}, description =
                "User defined Gamma value in SVM training (only used in libsvm)",
                validateWith = NonNegativeNumber.class)
        public Double userDefinedGAMMA = 0.002;

        @ArgumentType(arg="[number]")
        @Parameter(names = "--epsilon" , description =
                "User defined tolerance of termination criterion",
                validateWith = NonNegativeNumber.class)
        public Double userDefinedEPSILON = 0.001;

        @ArgumentType(arg="[number]")
        @Parameter(names = "--epsilon-svr" , description =
                "User defined epsilon in loss function of epsilon-SVR",
                validateWith = NonNegativeNumber.class)
        public Double userDefinedEPSILON_P = 0.1;

        /**
         * Apply the parsed SVM parameter values to the CLI configuration state.
         */
        public void configure(){
            // All four values are written on every call, so an omitted flag writes its default
            // over whatever CliSettings held before.
            CliSettings.userSetCost = this.userDefinedCOST;
            CliSettings.userSetGamma = this.userDefinedGAMMA;
            CliSettings.userSetEpsilon = this.userDefinedEPSILON;
            CliSettings.userSetP = this.userDefinedEPSILON_P;
        }

    }

    /**
     * Must implement a configure method.
     */
    public abstract void configure();

}

/*
 * Groups the modeling options shared by several commands: SVM hyperparameters, and the conformal
 * predictor type plus the SVM implementation for the predict, train and non-TCP commands.
 * JCommander fills each subclass, and its configure then writes the values into static fields of
 * AppResources. cptype is stored as given, while the implementation name is turned into a numeric
 * implType, 1 for liblinear and 2 for libsvm. NonconfMeasureOption reads AppResources.cptype, so
 * one of these configure calls has to run before it.
 */
package com.rennevik.modeling.app.cli.sharedargs;

import com.beust.jcommander.Parameter;
import com.rennevik.modeling.app.cli2.AppResources;
import com.rennevik.modeling.app.cli.ArgumentType;
import com.rennevik.modeling.app.cli.validators.CPTypeInteger;
import com.rennevik.modeling.app.cli.validators.ImplMethodValidator;
import com.rennevik.modeling.app.cli.validators.NonNegativeNumber;

public abstract class ModelingOptions {

    // <editor-fold desc="Shared options">
    public abstract void configure();
    // </editor-fold>

    public static class ModelSVMParams extends ModelingOptions
    {
        // <editor-fold desc="SVM training parameters">
        @ArgumentType(arg = "[number]")
        @Parameter(names = "--cost", description = "User defined Cost value in SVM training",
                validateWith = NonNegativeNumber.class)
        public Double userDefinedCOST=50.0;

        @ArgumentType(arg = "[number]")
        @Parameter(names = "--gamma", description = "User defined Gamma value in SVM training (only used in libsvm)",
                validateWith = NonNegativeNumber.class)
        public Double userDefinedGAMMA=0.002;

        @ArgumentType(arg = "[number]")
        @Parameter(names = "--epsilon", description = "User defined tolerance of termination criterion",
                validateWith = NonNegativeNumber.class)
        public Double userDefinedEPSILON=0.001;

        /**
         * Distinct from --epsilon: this one feeds AppResources.epsilonSvr, the other
         * AppResources.epsilon.
         */
        @ArgumentType(arg = "[number]")
        @Parameter(names = "--epsilon-svr",
                description = "User defined epsilon in loss function of epsilon-SVR",
                validateWith = NonNegativeNumber.class)
        public Double userDefinedEPSILON_P=0.1;

        @Override
        public void configure()
        {
            // All four values are copied even when left at their defaults (cost 50, gamma 0.002,
            // epsilon 0.001, epsilon-SVR 0.1), so AppResources always receives a complete set.
            AppResources.cost = userDefinedCOST;
            AppResources.gamma = userDefinedGAMMA;
            AppResources.epsilon = userDefinedEPSILON;
            AppResources.epsilonSvr = userDefinedEPSILON_P;
        }
        // </editor-fold>
    }

    public static class ModelPredict extends ModelingOptions
    {
        // <editor-fold desc="Specific predict arguments">
        @ArgumentType(arg = "[integer]")
        @Parameter(names = {"-c", "--cptype"}, description = "Model type: 1) ACP classification, 2) ACP regression, " +
                "3) CCP classification, 4) CCP regression, 5) TCP classification",
                validateWith = CPTypeInteger.class, required = true)
        public Integer cptype;
        // </editor-fold>

        @Override
        public void configure()
        {
            // Predict offers no --impl option, so implType is fixed at 1, the same code that
            // liblinear maps to in the training classes.
            AppResources.cptype = cptype;
            AppResources.implType = 1;
        }
    }

    public static class ModelTrain extends ModelingOptions
    {
        // <editor-fold desc="Training specific arguments">
        @ArgumentType(arg = "[integer]")
        @Parameter(names = {"-c", "--cptype"}, description = "Model type: 1) ACP classification, 2) ACP regression, " +
                "3) CCP classification, 4) CCP regression, 5) TCP classification",
                validateWith = CPTypeInteger.class, required = true)
        public Integer cptype;

        @ArgumentType(arg = "[text]")
        @Parameter(names = {"-i", "--impl"}, description = "Options: liblinear or libsvm",
                validateWith = ImplMethodValidator.class)
        public String implMethod = "liblinear";
        // </editor-fold>

        @Override
        public void configure()
        {
            AppResources.cptype = cptype;
            // The match is exact and case-sensitive, and a value equal to neither name leaves
            // AppResources.implType unchanged. For example, --impl libsvm sets implType to 2,
            // while omitting --impl keeps the liblinear default and sets 1.
            if(implMethod.equals("liblinear")) {
                AppResources.implType = 1;
            } else if(implMethod.equals("libsvm")) {
                AppResources.implType = 2;
            }
        }
    }

    /**
     * Same as ModelTrain, except that cptype is validated by CPTypeNoTCPInteger, whose description
     * lists only types 1 to 4.
     */
    public static class ModelNoTCP extends ModelingOptions
    {
        @ArgumentType(arg = "[integer]")
        @Parameter(names = {"-c", "--cptype"}, description = "Model type: 1) ACP classification, 2) ACP regression, " +
                "3) CCP classification, 4) CCP regression",
                validateWith = CPTypeInteger.CPTypeNoTCPInteger.class, required = true)
        public Integer cptype;

        @ArgumentType(arg = "[text]")
        @Parameter(names = {"-i", "--impl"}, description = "Options: liblinear or libsvm",
                validateWith = ImplMethodValidator.class)
        public String implMethod = "liblinear";

        @Override
        public void configure()
        {
            AppResources.cptype = cptype;
            // Mirrors ModelTrain: liblinear maps to 1, libsvm to 2, and anything else leaves
            // implType untouched.
            if(implMethod.equals("liblinear")) {
                AppResources.implType = 1;
            } else if(implMethod.equals("libsvm")) {
                AppResources.implType = 2;
            }
        }
    }

}

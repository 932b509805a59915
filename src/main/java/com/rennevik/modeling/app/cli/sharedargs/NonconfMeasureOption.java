/*
 * Turns --nonconf-measure and --nonconf-beta into a measure object from NonconfMeasureFactory,
 * stored in CliSettings.nonconfMeasure. configure branches on CliSettings.cpType, so the model
 * type must already be set before it is called. Classification types 1 and 3 get the default
 * classification measure whatever was passed. Regression types 2 and 4 choose by name. Type 5 sets
 * nothing. Any other type, or an unsupported name, is reported through ErrorReporter with
 * FAULTY_ARGS.
 */
package com.rennevik.modeling.app.cli.sharedargs;

import com.beust.jcommander.Parameter;
import com.rennevik.modeling.app.ExitCode;
import com.rennevik.modeling.app.cli2.ArgumentType;
import com.rennevik.modeling.app.cli.CliSettings;
import com.rennevik.modeling.app.cli.validators.NonconformityMeasureValidator;
import com.rennevik.modeling.app.output.ErrorReporter;
import com.rennevik.modeling.ml.cp.nonconf.NonconfMeasureFactory;

/**
 * JCommander option for nonconformity score selection.
 */
public class NonconfMeasureOption {
    /**
     * CLI option.
     */
    @ArgumentType(arg="[text]")
    @Parameter(names = "--nonconf-measure", description =
            "Nonconformity score that should be used, see documentation for clarifications\n" +
                    "(Regression) Options: abs-diff, normalized or log-normalized",
            validateWith = NonconformityMeasureValidator.class)
    public String nonconf = "default";

    /**
     * CLI option.
     */
    @ArgumentType(arg="[number]")
    @Parameter(names = {"--nonconf-beta"}, description =
            "If log-normalized nonconformity score is chosen, optionally set a beta value (>= 0)")
    public double beta = 0;

    /**
     * Applies nonconformity settings to CLI configuration state.
     */
    public void configure(){
        // CP types: 1/3 = ACP/CCP classification, 2/4 = ACP/CCP regression, 5 = TCP classification
        if(CliSettings.cpType == 3 || CliSettings.cpType == 1 ){
            // The --nonconf-measure text and beta are not read for types 1 and 3.
            CliSettings.nonconfMeasure = NonconfMeasureFactory.getDefaultClassification();
        }
        else if(CliSettings.cpType == 4 || CliSettings.cpType == 2 ){
            // "default" is the field's initial value, so this branch runs when the flag is
            // omitted; it uses equals, unlike the case-insensitive checks below.
            if(nonconf.equals("default")){
                CliSettings.nonconfMeasure = NonconfMeasureFactory.getDefaultRegression();
            } else if( nonconf.equalsIgnoreCase("abs-diff")){
                CliSettings.nonconfMeasure = NonconfMeasureFactory.getAbsDiffMeasureRegression();
            }  else if( nonconf.equalsIgnoreCase("normalized") || nonconf.equalsIgnoreCase("norm") ){
                // Short aliases are accepted: norm for normalized here, and log-norm below for
                // log-normalized.
                CliSettings.nonconfMeasure = NonconfMeasureFactory.getNormalizedMeasureRegression();
            } else if( nonconf.equalsIgnoreCase("log-normalized") || nonconf.equalsIgnoreCase("log-norm") ){
                // Beta is checked and used only for the log-normalized measure; for example,
                // --nonconf-beta -0.5 reaches the error, while the default 0 is passed through.
                if(beta < 0){
                    ErrorReporter.exitWithError("Parameter --beta must be equal to or greater than 0",
                            ExitCode.FAULTY_ARGS);
                }
                CliSettings.nonconfMeasure = NonconfMeasureFactory.getLogNormalizedMeasureRegression(beta);
            } else {
                // Reached for any regression-type name not matched above, including classification
                // measure names that the validator let through.
                ErrorReporter.exitWithError("Parameter --nonconf-measure was a classification-specific measure",
                        ExitCode.FAULTY_ARGS);
            }
        } else if(CliSettings.cpType == 5){
            // Nothing to set for TCP classification
        } else {
            // Reached for any cpType other than 1 to 5.
            ErrorReporter.exitWithError("Something is not correct in the setup of nonconformity score",
                    ExitCode.FAULTY_ARGS);
        }
    }

}

/*
 * Picks the nonconformity measure from NonconfMeasureFactory and stores it in AppResources,
 * choosing by the cptype already written there by a ModelingOptions configure call. Classification
 * types get the default classification measure whatever --nonconf-measure says. Regression types
 * map the option text to a measure, and TCP sets nothing.
 */
package com.rennevik.modeling.app.cli.sharedargs;

import com.beust.jcommander.Parameter;
import com.rennevik.modeling.app.cli2.AppResources;
import com.rennevik.modeling.app.cli2.ErrorReporter;
import com.rennevik.modeling.app.cli.ArgumentType;
import com.rennevik.modeling.app.cli.validators.NonconformityMeasureValidator;
import com.rennevik.modeling.nonconf.NonconfMeasureFactory;

public class NonconfMeasureOption {
    @ArgumentType(arg = "[text]")
    @Parameter(names = "--nonconf-measure", description = "Nonconformity score that should be used, see documentation for clarifications\n" +
            "(Regression) Options: abs-diff, normalized or log-normalized",
            validateWith = NonconformityMeasureValidator.class)
    public String nonconf = "default";

    @ArgumentType(arg = "[number]")
    @Parameter(names = "--nonconf-beta", description = "If log-normalized nonconformity score is chosen, optionally set a beta value (>= 0)")
    public double beta = 0.0;

    public void configure()
    {
        // Types 1 and 3 are the ACP and CCP classification codes from --cptype; --nonconf-measure
        // and --nonconf-beta are not consulted.
        if(AppResources.cptype == 3 || AppResources.cptype == 1)
        { // We're in classification mode
            AppResources.nonconfMeasure = NonconfMeasureFactory.getDefaultClassification();
        } else if(AppResources.cptype == 4 || AppResources.cptype == 2)
        {
            // The "default" sentinel is compared case-sensitively, while the named measures below
            // match ignoring case and also accept the short forms norm and log-norm.
            if(nonconf.equals("default"))
            {
                AppResources.nonconfMeasure = NonconfMeasureFactory.getDefaultRegression();
            } else if(nonconf.equalsIgnoreCase("abs-diff"))
            {
                AppResources.nonconfMeasure = NonconfMeasureFactory.getAbsDiffMeasureRegression();
            } else if(nonconf.equalsIgnoreCase("normalized") || nonconf.equalsIgnoreCase("norm"))
            {
                AppResources.nonconfMeasure = NonconfMeasureFactory.getNormalizedMeasureRegression();
            } else if(nonconf.equalsIgnoreCase("log-normalized") || nonconf.equalsIgnoreCase("log-norm"))
            {
                // Beta is only read on this path, so with any other measure its value has no
                // effect.
                if(beta < 0)
                {
                    ErrorReporter.fail("Parameter --beta must be equal to or greater than 0", null);
                }
                AppResources.nonconfMeasure = NonconfMeasureFactory.getLogNormalizedMeasureRegression(beta);
            } else
            {
                // Any other text reaching this branch is reported as a classification-specific
                // measure.
                ErrorReporter.fail("Parameter --nonconf-measure was a classification-specific measure", null);
            }
        } else if(AppResources.cptype == 5)
        {
            // TCP: no nonconformity measure is set here
        } else
        {
            ErrorReporter.fail("Something is not correct in the setup of nonconformity score", null);
        }
    }
}

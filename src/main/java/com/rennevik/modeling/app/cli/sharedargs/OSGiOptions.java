/*
 * Collects the name, version, category and output location of a packaged model and copies them
 * into CliSettings. configure parses the version string with ModelVersion.parse. It then requires
 * that exactly one of -mo (a file) and -md (a directory string) was given, reporting the other
 * cases through ErrorReporter with FAULTY_ARGS. Only after these checks does it store both output
 * fields.
 */
package com.rennevik.modeling.app.cli.sharedargs;

import com.beust.jcommander.Parameter;
import com.rennevik.modeling.app.AppDefaults;
import com.rennevik.modeling.app.ExitCode;
import com.rennevik.modeling.app.cli2.ArgumentType;
import com.rennevik.modeling.app.cli.CliSettings;
import com.rennevik.modeling.app.cli.validators.ModelVersionValidator;
import com.rennevik.modeling.app.output.ErrorReporter;
import com.rennevik.modeling.commons.ModelVersion;

import java.io.File;

/**
 * JCommander options for OSGi model-packaging settings.
 */
public class OSGiOptions {
    /**
     * OSGi option.
     */
    @ArgumentType(arg="[path]")
    @Parameter(names = {"-mo","--model-out"}, description =
            "Model file to generate (--model-out or --model-out-dir are required to pass)")
    public File modelFile;
    /**
     * OSGi option.
     */
    @ArgumentType(arg="[path]")
    @Parameter(names = {"-md","--model-out-dir"}, description =
            "Specify a directory where the model should be saved, leave naming to cpsign " +
                    "(--model-out or --model-out-dir are required to pass). " +
                    "Specify '.' if model should be generated in the current directory."
    )
    public String modelOutputDir;
    /**
     * OSGi option.
     */
    @ArgumentType(arg="[text]")
    @Parameter(names = {"-mn","--model-name"}, description =
            "Model name for the OSGi plugin",required=true)
    public String modelName;

    /**
     * OSGi option.
     */
    @ArgumentType(arg="[text]")
    @Parameter(names = {"-mc","--model-category"}, description =
            "The category of the model, will end up as model-endpoint in the OSGi")
    public String modelCategory;

    /**
     * OSGi option.
     */
    @ArgumentType(arg="[text]")
    @Parameter(names = {"-mv","--model-version"}, description =
            "Optional model version in SemVer versioning format",
            validateWith = ModelVersionValidator.class)
    public String modelVersion = AppDefaults.DEFAULT_SETTINGS.toString();


    /**
     * Applies OSGi option values to CLI configurations state.
     */
    public void configure(){
        // -mn is required, so JCommander's parse rejects a command line without it; the category
        // has no such check and may stay null.
        CliSettings.modelName = this.modelName;
        // When -mv is omitted, the value parsed is the string form of
        // AppDefaults.DEFAULT_SETTINGS; a supplied value has already passed ModelVersionValidator
        // during parsing.
        CliSettings.modelVersion = ModelVersion.parse(modelVersion);
        CliSettings.modelCategory = modelCategory;

        // Of the four presence combinations, only one flag without the other passes; neither flag
        // and both flags each produce their own error message.
        if(this.modelFile == null && this.modelOutputDir == null)
            ErrorReporter.exitWithError("Parameter -mo [--model-out] or -md [--model-out-dir] must be given",
                    ExitCode.FAULTY_ARGS);
        else if(this.modelFile != null && this.modelOutputDir != null)
            ErrorReporter.exitWithError("Parameter -mo [--model-out] and -md [--model-out-dir] cannot be given " +
                            "at the same time",
                    ExitCode.FAULTY_ARGS);

        // Both fields are assigned, so when the checks pass exactly one of modelFileOut and
        // modelOutDir is non-null.
        CliSettings.modelFileOut = this.modelFile;
        CliSettings.modelOutDir = this.modelOutputDir;
    }

}

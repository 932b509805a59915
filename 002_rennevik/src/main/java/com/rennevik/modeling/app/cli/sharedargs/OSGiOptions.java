/*
 * Holds the options for producing an OSGi plugin model and copies them into AppResources on
 * configure. The model file and name are required, while the ID and version default to empty
 * strings.
 */
package com.rennevik.modeling.app.cli.sharedargs;

import com.beust.jcommander.Parameter;
import com.rennevik.modeling.app.cli2.AppResources;
import com.rennevik.modeling.app.cli.ArgumentType;

import java.io.File;

public class OSGiOptions {

    @ArgumentType(arg = "[path]")
    @Parameter(names = {"-mo", "--model-out"}, description = "Model file to generate. Either give a fully specified " +
            "file including a valid file suffix (.cpsign, .jar) or a directory where the model should be " +
            "generated (cpsign will create a unique file name for you)", required = true)
    public File modelFile;

    @ArgumentType(arg = "[text]")
    @Parameter(names = {"-mn", "--model-name"}, description = "Model name for the OSGi plugin", required = true)
    public String modelName;

    @ArgumentType(arg = "[text]")
    @Parameter(names = {"-mi", "--model-id"}, description = "ID of the generated OSGi plugin")
    public String modelID = ""; // We keep this ""

    @ArgumentType(arg = "[text]")
    @Parameter(names = {"-mv", "--model-version"}, description = "Optional model version")
    public String modelVersion = ""; // We keep this ""

    public void configure()
    {
        AppResources.modelName = modelName;

        // An empty or null ID falls back to the model name: -mn foo with no -mi stores modelId
        // foo.
        if(modelID == null || modelID.isEmpty())
        {
            AppResources.modelId = modelName;
        } else
        {
            AppResources.modelId = modelID;
        }

        // The version is copied as is, so an omitted -mv stores the empty string rather than null.
        AppResources.modelVersion = modelVersion;
        AppResources.modelFile = modelFile;
    }

}

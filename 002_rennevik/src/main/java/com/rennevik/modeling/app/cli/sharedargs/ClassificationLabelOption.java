/*
 * Collects classification labels from the command line and, when configure is called, splits them
 * with CLIUtils and hands them to the shared AppResources state.
 */
package com.rennevik.modeling.app.cli.sharedargs;

import com.beust.jcommander.Parameter;
import com.rennevik.modeling.app.cli2.AppResources;
import com.rennevik.modeling.app.cli.ArgumentType;
import com.rennevik.modeling.app.cli.CLIUtils;

import java.util.List;

public class ClassificationLabelOption {
    @ArgumentType(arg = "[label1 label2] or [label1, label2]")
    @Parameter(names = {"-l", "--labels"}, description = "Label(s) for response values in classification mode",
            variableArity = true)
    public List<String> labels;

    public void configure() {
        // Without -l the field stays null, and any labels already in AppResources are kept.
        if(labels != null)
        {
            AppResources.classificationLabels =
                    CLIUtils.splitArgumentsIntoList(labels);
        }
    }
}

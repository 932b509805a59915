package com.rennevik.modeling.app.cli.sharedargs;

import com.beust.jcommander.Parameter;
import com.rennevik.modeling.app.cli2.ArgumentType;
import com.rennevik.modeling.app.cli2.CLIUtils;
import com.rennevik.modeling.app.cli.CliSettings;

import java.util.List;

/**
 * JCommander options for supplying response labels in classification mode.
 */
public class ClassificationLabelOption {

    /**
     * Input option for reading classification labels.
     */
    @ArgumentType(arg="[label1 label2] or [label1,label2]")
    @Parameter(names = {"-l", "--labels"}, description =
            "Label(s) for response values in classification mode. " +
                    "If a label is a negative numerical number, the minus sign must be escaped " +
                    "so that the command parser does not think it's a new option flag. " +
                    "E.g.: --labels [-1,1] (no blank-space permitted!) or --labels \"\\-1\" 1",
            variableArity = true,
            splitter = CLIUtils.StringSplitter.class)
    public List<String> labels;

    /**
     * Applies labels to CLI configuration state.
     */
    public void configure(){
        // Labels
        if(this.labels != null)
            CliSettings.labels = this.labels;
    }

}

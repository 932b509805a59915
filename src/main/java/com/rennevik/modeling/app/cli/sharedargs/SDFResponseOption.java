package com.rennevik.modeling.app.cli.sharedargs;

import com.beust.jcommander.Parameter;
import com.rennevik.modeling.app.cli2.ArgumentType;
import com.rennevik.modeling.app.cli.CliSettings;

/**
 * JCommander option specifying which SD Property (if any) that represents the response value.
 */
public class SDFResponseOption {
    /**
     * SDF option.
     */

    @ArgumentType(arg="[text]")
    @Parameter(names = {"-rn","--response-name"}, description =
            "(SDFile) Name of response value to model, should match a property in the train file\n" +
                    "(SMILES file) Name of the column to model, should match header of that column"
    )
    public String property;

    /**
     * Applies the parsed response selection to CLI configuration state.
     */
    public void configure(){
        // This is copied even when --response-name is omitted, so the setting becomes null rather
        // than keeping an earlier value.
        CliSettings.property = this.property;
    }

}

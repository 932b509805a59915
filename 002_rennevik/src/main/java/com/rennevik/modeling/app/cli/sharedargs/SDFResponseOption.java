/*
 * Reads the name of the response property or column to model, and stores it in
 * AppResources.responseProperty on configure.
 */
package com.rennevik.modeling.app.cli.sharedargs;

import com.beust.jcommander.Parameter;
import com.rennevik.modeling.app.cli2.AppResources;
import com.rennevik.modeling.app.cli.ArgumentType;

public class SDFResponseOption {
    @ArgumentType(arg = "[text]")
    @Parameter(names = {"-rn", "--response-name"}, description = "(SDFile) Name of response value to model, should match a property" +
            " in the train file\n(SMILES file) Name of the column to model, should match header of that column")
    public String property;

    public void configure()
    {
        // Without -rn the null field is still copied, overwriting any earlier value.
        AppResources.responseProperty = property;
    }
}

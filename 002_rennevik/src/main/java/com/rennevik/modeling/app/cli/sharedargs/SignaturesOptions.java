/*
 * Takes the start and end heights for signatures, defaulting to 1 and 3, and copies both into
 * AppResources when configure runs.
 */
package com.rennevik.modeling.app.cli.sharedargs;

import com.beust.jcommander.Parameter;
import com.rennevik.modeling.app.cli2.AppResources;
import com.rennevik.modeling.app.cli.ArgumentType;

public class SignaturesOptions {

    @ArgumentType(arg = "[integer]")
    @Parameter(names = {"-hs","--height-start"}, description = "Signatures start height")
    public Integer sign_min_height=1;

    @ArgumentType(arg = "[integer]")
    @Parameter(names = {"-he","--height-end"}, description = "Signatures end height")
    public Integer sign_max_height=3;

    public void configure()
    {
        // Both heights are passed on exactly as given, with no range or ordering check here.
        AppResources.signMinHeight = sign_min_height;
        AppResources.signMaxHeight = sign_max_height;
    }
}

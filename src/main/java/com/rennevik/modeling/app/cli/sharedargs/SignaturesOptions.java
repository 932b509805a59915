/*
 * Reads signature heights and the generator choice from the command line and writes them to
 * CliSettings in configure.
 */
package com.rennevik.modeling.app.cli.sharedargs;

import com.beust.jcommander.Parameter;
import com.rennevik.modeling.app.cli2.ArgumentType;
import com.rennevik.modeling.app.cli.CliSettings;
import com.rennevik.modeling.app.cli.validators.SignaturesGeneratorValidator;
import com.rennevik.modeling.cheminf.signatures.SignaturesGeneratorStereo;

/**
 * JCommander options for signature mode parameters.
 */
public class SignaturesOptions {
    // Shared options

    /**
     * Option for minimum signatures height
     */
    @ArgumentType(arg="[integer]")
    @Parameter(names = {"-hs","--height-start"}, description =
            "Signatures start height")
    public Integer sign_min_height = 1;

    /**
     * Option for maximum signatures height
     */
    @ArgumentType(arg="[integer]")
    @Parameter(names = {"-he","--height-end"}, description =
            "Signatures end height")
    public Integer sign_max_height = 3;

    /**
     * Options for selecting a signatures generator
     */
    @ArgumentType(arg="[text]")
    @Parameter(names = {"-sg","--signatures-generator"}, description =
            "Type of signatures that should be used, note that stereo-signatures take much longer time to compute. " +
                    "Options:" +
                    "\n  normal (default)" +
                    "\n  stereo (experimental mode)", validateWith = SignaturesGeneratorValidator.class )
    public String signaturesGeneratorStr = "default";



    /**
     * Applies settings to CLI configuration state.
     */
    public void configure(){
        // Heights default to 1 and 3 and are copied without any check of their order or sign here.
        CliSettings.signMinHeight = sign_min_height;
        CliSettings.signMaxHeight = sign_max_height;

        // Generator name
        String generatorName = signaturesGeneratorStr.toLowerCase();
        // Matching happens after toLowerCase, so STEREO also selects the stereo generator; normal,
        // default or any other value accepted by the validator leaves
        // CliSettings.signaturesGenerator unchanged.
        if(generatorName.equals("stereo"))
            CliSettings.signaturesGenerator = new SignaturesGeneratorStereo();

    }

}

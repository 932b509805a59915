package com.rennevik.modeling.app.cli.sharedargs;

import com.beust.jcommander.Parameter;
import com.rennevik.modeling.app.cli2.ArgumentType;
import com.rennevik.modeling.app.cli2.CLIUtils;
import com.rennevik.modeling.app.cli.CliSettings;

/**
 * Abstract JCommander options for model encryption.
 *
 */
public abstract class EncryptionOptions {


    /**
     * Options for training from precomputed data
     */
    public static class EncryptionOptionsPrecompTrain extends  EncryptionOptions{
        /**
         * Option for encryption of a pre-computed training method.
         */
        @ArgumentType(arg="[URI] or [path]")
        @Parameter(names = {"--encrypt"}, description =
                "Path to the license file that the model should be encrypted by " +
                        "(can be the same as passed to --license)")
        public String encryptFile;

        /**
         * Optional PIN required for some two-factor encryption process
         */
        @Parameter(names = {"--two-factor-pin"},
                description = "If two-factor encryption is used and key has a non-default PIN",
                password = true)
        public String yubiKeyPin;

        /**
         * Apply settings to the CLI configuration state.
         */
        public void configure() {
            // Encryption is switched on only when --encrypt is given. Without it,
            // encryptLicenseFile and encrypt keep whatever values CliSettings already held.
            if(encryptFile != null){
                CliSettings.encryptLicenseFile = CLIUtils.getURIIfAny(encryptFile,"--encrypt");
                CliSettings.encrypt = true;
            }
            // This is written even when --two-factor-pin is absent, so a null here overwrites any
            // PIN set earlier.
            CliSettings.yubiPin = yubiKeyPin;
        }
    }

    /**
     * Options for model aggregate training
     */
    public static class EncryptionOptionsAggregate extends  EncryptionOptions{
        /**
         * Option for encryption of a model ensemble.
         */
        @ArgumentType(arg="[URI] or [path]")
        @Parameter(names = {"--encrypt"}, description =
                "Path to the license file that the aggregated model should be encrypted for " +
                        "(can be the same as passed to --license). " +
                        "If any of the models to aggregate is encrypted, this license must be " +
                        "the one used for encrypting those models")
        public String encryptFile;


        /**
         * Optional PIN required for some two-factor encryption process
         */
        @Parameter(names = {"--two-factor-pin"},
                description = "If two-factor encryption is used and key has a non-default PIN",
                password = true)
        public String yubiKeyPin;

        /**
         * Apply settings to the CLI configuration state.
         */
        public void configure() {
            // Same rule as the precomputed variant: only a given --encrypt turns encryption on,
            // and the flag text is passed along with the value.
            if(encryptFile != null){
                CliSettings.encryptLicenseFile = CLIUtils.getURIIfAny(encryptFile,"--encrypt");
                CliSettings.encrypt = true;
            }
            // This is unconditional, so an omitted PIN leaves yubiPin null.
            CliSettings.yubiPin = yubiKeyPin;
        }
    }

    /**
     * Must implement a configure method
     */
    public abstract void configure();

}

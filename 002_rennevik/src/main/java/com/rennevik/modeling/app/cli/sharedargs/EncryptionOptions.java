/*
 * Two command-line option sets for encryption, compression and a two-factor PIN: one for
 * aggregating models and one for precomputing or training. Each copies its parsed values into
 * AppResources when configure is called. Both follow the same path: an --encrypt value turns
 * encryption on, while compress and the PIN are always copied across.
 */
package com.rennevik.modeling.app.cli.sharedargs;

import com.beust.jcommander.Parameter;
import com.rennevik.modeling.app.cli2.AppResources;
import com.rennevik.modeling.app.cli.ArgumentType;
import com.rennevik.modeling.app.cli.CLIUtils;

import java.net.URI;

public abstract class EncryptionOptions {

    public abstract void configure();

    public static class EncryptionOptionsAggregate extends EncryptionOptions
    {
        /**
         * Parsed straight to a URI, unlike the precomp/train variant, which takes a String.
         */
        @ArgumentType(arg = "[URI] or [path]")
        @Parameter(names = "--encrypt", description = "Path to the license file that the aggregated model " +
                "should be encrypted for (can be the same as passed to --license). If any of the models to " +
                "aggregate is encrypted, this license must be the one used for encrypting those models")
        public URI encryptFile;

        @Parameter(names = "--compress", description = "If aggregated model should be compressed (gzip) when saved to disk " +
                "(ignored if --encrypt is set)")
        public boolean compress = false;

        @Parameter(names = "--two-factor-pin", description = "If two-factor encryption is used and key has a non-default PIN",
                password = true)
        public String yubiKeyPin;

        @Override
        public void configure()
        {
            // The encrypt flag is only ever raised here and never cleared, so a run without
            // --encrypt leaves AppResources.encrypt as it was.
            if(encryptFile != null) {
                AppResources.encryptFile = encryptFile;
                AppResources.encrypt = true;
            }

            // Copied unconditionally, so an unset PIN writes null into AppResources.
            AppResources.compress = compress;
            AppResources.yubiKeyPin = yubiKeyPin;
        }
    }

    public static class EncryptionOptionsPrecompTrain extends EncryptionOptions
    {
        @ArgumentType(arg = "[URI] or [path]")
        @Parameter(names = "--encrypt", description = "Path to the license file that the model should be encrypted by " +
                "(can be the same as passed to --license)")
        public String encryptFile;

        @Parameter(names = "--compress", description = "If the model should be compressed (gzip) when saved to disk")
        public boolean compress = false;

        @Parameter(names = "--two-factor-pin", description = "If two-factor encryption is used and key has a non-default PIN",
                password = true)
        public String yubiKeyPin;

        @Override
        public void configure()
        {
            if(encryptFile != null) {
                // The raw text is turned into a URI by CLIUtils.getURIIfAny, which also receives
                // the option name.
                AppResources.encryptFile =
                        CLIUtils.getURIIfAny(encryptFile, "--encrypt");

                AppResources.encrypt = true;
            }

            AppResources.compress = compress;
            AppResources.yubiKeyPin = yubiKeyPin;
        }
    }
}

/*
 * Reports command-line errors and usage text, and the error paths end the JVM with an exit code.
 * The alias methods all funnel into exitWithCommandUsage, which calls LicenseChecker.onErrorExit,
 * logs the message at error level, logs a hint at info level and then exits; exitWithFaultyCommand
 * follows the same steps on its own. getVersion looks for the version in three places in turn: the
 * package's implementation version, a named section in any MANIFEST.MF on the class path, and a
 * version.txt file in the working directory. When version lookup throws, each message falls back
 * to a placeholder instead of failing.
 */
package com.rennevik.modeling.app.output;

import com.rennevik.modeling.app.ExitCode;
import com.rennevik.modeling.app.cli.CliSettings;
import com.rennevik.modeling.commons.auth.LicenseChecker;
import com.rennevik.modeling.commons.ModelVersion;
import com.rennevik.modeling.io.IoDefaults;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends CliSettings so the static command flags read in exitWithCommandUsage (precompute, train
 * and the rest) can be used unqualified.
 */
public class ErrorReporter extends CliSettings {
    private static final Logger logger = LoggerFactory.getLogger(ErrorReporter.class);

    /**
     * Neither exit overload logs anything or calls LicenseChecker.onErrorExit, unlike the error
     * paths below.
     */
    public static void exit(ExitCode exitcode) {
        System.exit(exitcode.code);
    }

    public static void exit() {
        System.exit(ExitCode.SUCCESS.code);
    }

    /**
     * exitWithError, fail, printAndExit and the two-argument reportError are aliases of each
     * other: each passes a null command, so the hint names whatever command is derived from the
     * parsed flags.
     */
    public static void exitWithError(String msg, ExitCode exitcode) {
        exitWithCommandUsage(msg, null, exitcode);
    }

    public static void fail(String msg, ExitCode exitcode) {
        exitWithError(msg, exitcode);
    }

    public static void printAndExit(String msg, ExitCode exitcode) {
        exitWithError(msg, exitcode);
    }

    public static void reportError(String msg, ExitCode exitcode) {
        exitWithError(msg, exitcode);
    }

    public static void reportError(String msg, String cmd, ExitCode exitcode) {
        exitWithCommandUsage(msg, cmd, exitcode);
    }

    /**
     * Never returns normally, since it ends with System.exit. An explicit non-empty cmd wins. A
     * null or empty one is replaced by the first set flag in the fixed order below, so with both
     * train and predict set the hint names train. If no flag is set, cmd stays null and the
     * generic "[command] -h" hint is logged instead.
     */
    public static void exitWithCommandUsage(String msg, String cmd, ExitCode exitcode) {
        LicenseChecker.onErrorExit();

        logger.error("\n" + msg);
        StringBuilder sb = new StringBuilder();
        String version = null;
        try {
            version = getVersion().toVersionString();
        } catch (Exception e) {
            // A missing or unparsable version does not stop the exit; the jar name in the hint
            // then ends in "-[version].jar".
            version = "[version]";
        }

        if (cmd == null || cmd.isEmpty()) {
            // Derive the command from the parsed command-line flags
            cmd = null;
            if (precompute) {
                cmd = "precompute";
            } else if (generateSignatures) {
                cmd = "gensign";
            } else if (train) {
                cmd = "train";
            } else if (predict) {
                cmd = "predict";
            } else if (crossValidate) {
                cmd = "crossvalidate";
            } else if (gridSearch) {
                cmd = "tune";
            } else if (aggregate) {
                cmd = "aggregate";
            } else if (fastAggregate) {
                cmd = "fast-aggregate";
            } else if (validate) {
                cmd = "validate";
            }
        }
        if (cmd != null && !cmd.isEmpty()) {
            sb.append("\n\nTo see all parameters for ").append(cmd).append(", run the command:\n\n");
            sb.append("   java -jar cpsign-").append(version).append(".jar ").append(cmd).append(" -h\n\n");
        } else {
            sb.append("\n\nTo see the parameters for each command, run the command:\n\n");
            sb.append("   java -jar cpsign-").append(version).append(".jar [command] -h\n\n");
        }
        
        logger.info(sb.toString());
        // Exits after the hint has been logged, so the help text is always written first. Callers
        // that give no exit code get FAULTY_ARGS.
        System.exit(exitcode != null ? exitcode.code : ExitCode.FAULTY_ARGS.code);
    }
    
    /**
     * Used when the command word itself is not recognised. It lists the accepted commands instead
     * of giving a per-command hint, ignores the parsed flags, and always exits with
     * FAULTY_COMMAND.
     */
    public static void exitWithFaultyCommand(String msg) {
        LicenseChecker.onErrorExit();
        logger.error("\n" + msg);
        // This list must be kept in step with the one in printUsage.
        StringBuilder sb = new StringBuilder("\nThe following main commands are accepted: \n\tprecompute \n\ttrain \n\taggregate \n\tfast-aggregate \n\tpredict \n\ttune \n\tcrossvalidate \n\tvalidate \n\tgensign");
        
        
        String version = null;
        try {
            version = getVersion().toVersionString();
        } catch (Exception e) {
            version = "[version]";
        }
        
        sb.append("\n\nTo see the parameters for each command, run the command:\n\n");
        sb.append("   java -jar cpsign-").append(version).append(".jar [command] -h\n\n");
        
        logger.info(sb.toString());
        System.exit(ExitCode.FAULTY_COMMAND.code);
    }

    /**
     * Unlike the other reporters it does not exit or log an error line; it logs the banner from
     * buildBanner, then the command list and the help hint, all at info level.
     */
    public static void printUsage() {
        logger.debug("Printing top level usage-message");
        StringBuilder sb = new StringBuilder();
        String version = null;
        try {
            version = getVersion().toVersionString();
        } catch (Exception e) {
            version = "[version]";
        }
        
        sb.append(buildBanner());
        sb.append("\n\nThe following main commands are accepted: \n\tprecompute \n\ttrain \n\taggregate \n\tfast-aggregate \n\tpredict \n\ttune \n\tcrossvalidate \n\tvalidate \n\tgensign");
        sb.append("\n\nTo see the parameters for each command, run the command:\n\n");
        sb.append("   java -jar cpsign-").append(version).append(".jar [command] -h\n\n");
        
        logger.info(sb.toString());
    }

    /**
     * Never throws, because a failing version lookup is caught and replaced by text.
     */
    public static String buildBanner() {
        StringBuilder sb = new StringBuilder();
        sb.append("\nCPSign - Conformal Prediction ");
        sb.append("with the signatures molecular descriptor.\n");
        sb.append("(C) Copyright 2015-2016, Example Corp, www.corp.example\n");
        try {
            // This appends the ModelVersion itself, not toVersionString(), and falls back to
            // "Undefined" (after the "Version: " already appended) when getVersion throws.
            sb.append("Version: ").append(getVersion());
        } catch (Exception e) {
            sb.append("Undefined");
        }
        sb.append('\n');
        return sb.toString();
    }

    /**
     * Example: when neither the package nor a manifest gives a version and version.txt holds
     * "version=1.2.3\n", the text after the first "=" is trimmed to "1.2.3" and parsed. A file
     * without "=" is parsed whole, because indexOf returns -1 and substring(0) keeps everything.
     */
    public static ModelVersion getVersion() throws IllegalStateException {
    	// Package.getImplementationVersion returns null when the runtime has no such value for the
    	// package holding CliSettings, so the manifest and file fallbacks follow.
    	String version = CliSettings.class.getPackage().getImplementationVersion();
    	if(version != null && !version.isEmpty()) {
    		return ModelVersion.parse(version);
    	}
    	version = readManifestVersion();
    	if(version != null && !version.isEmpty()) {
    		return ModelVersion.parse(version);
    	}
        // The relative path is resolved against the working directory, so this fallback only finds
        // the file when the program is started from the folder that holds version.txt.
        try {
            version = IOUtils.toString(new FileInputStream("version.txt"), IoDefaults.UTF8);
        } catch (IOException e) {
        	// Ignore if version file is not found
        }
        // Both earlier branches return on any non-empty value, so version can only be null here if
        // reading the file failed. An empty file leaves "" and reaches the final throw instead.
        if(version == null) {
            throw new IllegalStateException("Could not retreive the CPSign version number");
        }

        if(version != null && !version.isEmpty()) {
            version = version.substring(version.indexOf("=") + 1);
            version = version.trim();
            return ModelVersion.parse(version);
        }
        throw new IllegalStateException("No version found for CPSign");
    }

    /**
     * Scans every MANIFEST.MF visible to the class loader, in the loader's order, and returns the
     * Implementation-Version from the named per-entry section (read through getEntries, not the
     * main attributes) of the first manifest that has a non-empty value. An unreadable manifest is
     * skipped. Any other failure prints a stack trace and yields null, as does finding no match.
     */
    private static String readManifestVersion() {
        try {
            Enumeration<URL> resources = CliSettings.class.getClassLoader()
            .getResources("META-INF/MANIFEST.MF");
            while (resources.hasMoreElements()) {
                try (InputStream is = resources.nextElement().openStream()){
                    Manifest manifest = new Manifest(is);
                    Attributes attributes = manifest.getEntries().get("cpsign");
                    if(attributes != null && attributes.getValue("Implementation-Version") != null && !attributes.getValue("Implementation-Version").isEmpty()) {
                    	return attributes.getValue("Implementation-Version");
                    }
                } catch (IOException E) {
                    // Let's try the next manifest
                }
       
            }
            return null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    
}

/*
 * Runs the command-line program. main builds one options object per subcommand, registers each by
 * name with a JCommander that also holds the top-level options, and passes the arguments to
 * parseArguments. parseArguments expands "@" argument-file references and parses the arguments. It
 * then handles the usage and version flags, applies the chosen command's logging settings (silent,
 * logfile, echo), and finally calls that command's configure method. The parser, option objects
 * and raw arguments are static fields that main fills before parsing. ExitException and
 * CPSignException are caught silently in main, while out-of-memory errors and other exceptions and
 * errors are logged.
 */
package com.rennevik.modeling.app;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;
import com.rennevik.modeling.util.ArgFileExpander;
import com.rennevik.modeling.util.LogConfigurator;
import com.rennevik.modeling.app.cli2.CPSignException;
import com.rennevik.modeling.app.cli2.AppResources;
import com.rennevik.modeling.app.cli2.ErrorReporter;
import com.rennevik.modeling.app.cli2.ExitException;
import com.rennevik.modeling.app.cli.AggregateCLA;
import com.rennevik.modeling.app.cli.CPSignGeneralOpts;
import com.rennevik.modeling.app.cli.CrossValidateCLA;
import com.rennevik.modeling.app.cli.GensignCLA;
import com.rennevik.modeling.app.cli.PrecomputeCLA;
import com.rennevik.modeling.app.cli.PredictCLA;
import com.rennevik.modeling.app.cli.TopLevelArgs;
import com.rennevik.modeling.app.cli.TrainCLA;
import com.rennevik.modeling.app.cli.TuneCLA;
import com.rennevik.modeling.app.cli.ValidateCLA;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class of the command line application, parses the arguments and handles all exit-calls.
 */
public class CPSignCLI
{
    private static final Logger logger = LoggerFactory.getLogger(CPSignCLI.class);


    /**
     * Copied from the parsed command's options in parseArguments and only read there, to decide
     * where logging goes.
     */
    private static boolean silent;
    private static File    logFile;

    private static JCommander cpsignCommander;

    /**
     * Each option object here is the same instance registered with JCommander, so after parsing,
     * the entry for the parsed command name holds the parsed values.
     */
    private static Map<String, CPSignGeneralOpts> commandsByName;
    private static TopLevelArgs                   topLevelArgs;

    private static PrecomputeCLA     precomputeCLA;
    private static PredictCLA        predictCLA;
    private static TrainCLA          trainCLA;
    private static GensignCLA        gensignCLA;
    private static CrossValidateCLA  crossValidateCLA;
    private static TuneCLA           tuneCLA;
    private static AggregateCLA      aggregateCLA;
    private static ValidateCLA       validateCLA;

    /**
     * Holds the arguments as typed, before "@" expansion, so the echoed command shows file
     * references rather than their expanded contents.
     */
    private static String[] rawArgs;


    public static void main(String[] args) {

        try {

            // Without arguments, usage is printed and an ExitException with an empty message is
            // thrown; main's own catch swallows it, so AppResources.initialize is never reached.
            if(args.length == 0) {
                ErrorReporter.printUsage();
                throw new ExitException("");
            }

            AppResources.initialize();

            rawArgs = null;

            // The top-level options are kept separate from the command-specific options
            topLevelArgs = new TopLevelArgs();

            // Setup and defaults...
            precomputeCLA       = new PrecomputeCLA();
            predictCLA          = new PredictCLA();
            trainCLA            = new TrainCLA();
            gensignCLA          = new GensignCLA();
            crossValidateCLA    = new CrossValidateCLA();
            tuneCLA             = new TuneCLA();
            aggregateCLA        = new AggregateCLA();
            validateCLA         = new ValidateCLA();

            commandsByName = new HashMap<String, CPSignGeneralOpts>();
            commandsByName.put("precompute", precomputeCLA);
            commandsByName.put("predict", predictCLA);
            commandsByName.put("train", trainCLA);
            commandsByName.put("gensign", gensignCLA);
            commandsByName.put("crossvalidate", crossValidateCLA);
            commandsByName.put("tune", tuneCLA);
            commandsByName.put("aggregate", aggregateCLA);
            commandsByName.put("validate", validateCLA);

            // Command flow setup.
            cpsignCommander = new JCommander(topLevelArgs);
            // Lets JCommander accept an unambiguous prefix of an option name in place of the full
            // name.
            cpsignCommander.setAllowAbbreviatedOptions(true);
            for(Map.Entry<String, CPSignGeneralOpts> e : commandsByName.entrySet())
                cpsignCommander.addCommand(e.getKey(), e.getValue());


            // The clone is needed because parseArguments overwrites elements of args in place
            // during "@" expansion.
            rawArgs = args.clone();

            parseArguments(args);


            // Reached only when parseArguments returns normally; any exception skips finish.
            AppResources.finish();
        } catch (ExitException e) {
            // Do nothing.
        }
        catch(CPSignException e){
            // Do nothing.
        }
        catch(java.lang.OutOfMemoryError e){
            logger.debug("Got a OutOfMemoryError!", e);
            logger.error("The application run out of memory, please give the Java VM more memory by for instance giving the parameter -Xmx6G (give 6GB RAM)" +
                    "\n\nExample: java -jar -Xmx6G cpsign-[version] [command] [parameters]");
        }
        catch(Exception e){
            logger.debug(e.getMessage(),e);
            logger.error("CPSign terminated due to unknown exception, please refer to the logfile");
        }
        catch (Error e){
            // To catch problems not handled or expected.
            logger.debug(e.getMessage(), e);
            logger.error("CPSign terminated due to unknown error, please refer to the logfile");

        }
    }


    /**
     * Joins rawArgs with single spaces and trims the trailing one, so main must set rawArgs before
     * this can run.
     */
    private static void logRunningCommand()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Running command:\n");
        for(int i=0;i<rawArgs.length;i++)
        {
            sb.append(rawArgs[i]+" ");
        }
        logger.info("\n" + sb.toString().trim()+"\n" );
    }
    private static void parseArguments(String[] args) {

        if(args.length == 0)
        {
            ErrorReporter.printUsage();
            AppResources.exit();
        }


        // # # # # # # # # # # # # # # # # # # # # # #
        // # # # # # # # # # # # # # # # # # # # # # #
        // Extract and evaluate the command-string for all at-start parameters
        // # # # # # # # # # # # # # # # # # # # # # #
        // # # # # # # # # # # # # # # # # # # # # # #

        for(int i=0;i<args.length;i++) {
            // For example, "@opts.txt" is replaced by "@" followed by whatever
            // ArgFileExpander.expand returns for "opts.txt". An IllegalArgumentException from the
            // expander is passed to ErrorReporter.fail.
            if (args[i].startsWith("@")) {
                // Expand the argument file reference

                try{
                    args[i] = "@"+ArgFileExpander.expand(args[i].substring(1));
                }
                catch(IllegalArgumentException e){
                    ErrorReporter.fail(e.getMessage());
                }

            }
        }

        // # # # # # # # # # # # # # # # # # # # # #
        // # # # # # # # # # # # # # # # # # # # # #
        // Parse the command flow
        // # # # # # # # # # # # # # # # # # # # # #
        // # # # # # # # # # # # # # # # # # # # # #

        try {
            cpsignCommander.parse( args);
        }
        catch(ParameterException e){
            // Check for the echo once more (last chance to catch it !)
            for(int i=0;i< args.length;i++) {
                // The parsed echo option is not available after a failed parse, so the raw
                // arguments are scanned instead. Only the exact string "--echo" matches here, not
                // an abbreviation.
                if ( args[i].equals("--echo")) {
                    logRunningCommand();
                    break;
                }
            }
            // A null parsed command means no command name was recognised, giving an
            // unknown-command failure. Otherwise the usage of the recognised command is shown with
            // the error.
            if(cpsignCommander.getParsedCommand() == null)
                ErrorReporter.failUnknownCommand(e.getMessage());
            else
                ErrorReporter.failWithUsage(e.getMessage(), cpsignCommander.getParsedCommand());
        }
        catch(Exception e){
            System.err.println("Exception caught: " + e);
            ErrorReporter.fail(e.getMessage());
        }

        // Usage is checked first, so if both usage and version are given, only the usage is
        // printed.
        if(topLevelArgs.usage){
            ErrorReporter.printUsage();
            AppResources.exit();
        }
        else if(topLevelArgs.version){

            logger.info(ErrorReporter.getBanner() + "\n");
            AppResources.exit();
        }

        final String parsedCmd = cpsignCommander.getParsedCommand();

        // HashMap accepts a null key, so when no command was parsed this lookup yields null and
        // control falls through to failUnknownCommand.
        final CPSignGeneralOpts commandOptions = commandsByName.get(parsedCmd);

        if( commandOptions != null) {

            // Apply the command-specific logging settings ...

            silent = commandOptions.silent;
            logFile = commandOptions.logfile;

            // Silent mode turns off console output and tries to create the default log file,
            // ignoring any failure so the run continues without it.
            if(silent) {
                LogConfigurator.disableConsole();
                try {
                    LogConfigurator.createDefaultLogFile();
                } catch (IOException e) {
                    //ok
                }
            }
            if(logFile != null) {
                try {
                    LogConfigurator.setLogFile(logFile.toString());
                } catch (IOException e) {

                    // When the given path is a directory, the error names the default log file
                    // name inside that directory rather than the directory itself.
                    if(logFile.isDirectory())
                        logger.error("Permission denied for creating extra log file: " + new File(logFile,LogConfigurator.defaultLogFileName()).getAbsolutePath());
                    else
                        logger.error("Permission denied for creating extra log file: " + logFile.getName());
                }
            }

            else {
                // Without a logfile option, the default log file is created. A failure is logged
                // as an error, but the command still runs.
                try {
                    LogConfigurator.createDefaultLogFile();
                } catch (IOException e) {
                    logger.error("Could not create standard CPSign log file, please specify a location where you have write permissions to the -logfile flag");
                }

            }
            if(commandOptions.echo)
            {
                logRunningCommand();
            }

            // configure runs only after logging is set up, so its output reaches the chosen
            // destinations. The return skips the unknown-command failure below.
            commandOptions.configure();
            return;
        }

        // If we get here, something is not right! ...
        ErrorReporter.failUnknownCommand("Missing valid main command");
    }

}

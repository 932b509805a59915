package com.rennevik.modeling.app;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;
import com.rennevik.modeling.app.cli2.AggregateCLA;
import com.rennevik.modeling.app.cli2.CPSignGeneralOpts;
import com.rennevik.modeling.app.cli2.CrossValidateCLA;
import com.rennevik.modeling.app.cli2.FastAggregateCLA;
import com.rennevik.modeling.app.cli2.GensignCLA;
import com.rennevik.modeling.app.cli2.PrecomputeCLA;
import com.rennevik.modeling.app.cli2.PredictCLA;
import com.rennevik.modeling.app.cli2.TopLevelArgs;
import com.rennevik.modeling.app.cli2.TrainCLA;
import com.rennevik.modeling.app.cli2.TuneCLA;
import com.rennevik.modeling.app.cli2.ValidateCLA;
import com.rennevik.modeling.app.cli.CliSettings;
import com.rennevik.modeling.app.output.ErrorReporter;
import com.rennevik.modeling.commons.Diagnostics;
import com.rennevik.modeling.commons.FileUtils2;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class containing the methods to initiate the main entry-point for the CPSign
 * command line interface.
 *
 */
public class CPSignCLI {

	private static final Logger LOG = LoggerFactory.getLogger(CPSignCLI.class);
	private static boolean silent;
	private static File logFile;

	//JCom setup
	private static JCommander cpsignCommander;
	private static Map<String, CPSignGeneralOpts> commandOptions;

	//top level
	private static TopLevelArgs topLevelArgs;

	//commands
	private static PrecomputeCLA precomputeCommand;
	private static PredictCLA predictCommand;
	private static TrainCLA trainCommand;
	private static GensignCLA gensignCommand;
	private static CrossValidateCLA crossValidateCommand;
	private static TuneCLA tuneCommand;
	private static AggregateCLA aggregateCommand;
	private static FastAggregateCLA fastAggregateCommand;
	private static ValidateCLA validateCommand;

	private static String[] originalArgs;

	public static void main(String[] args) {
		try {
			// 1. Initial setup
			LOG.debug("Starting CPSign CLI");

			// 1b. No arguments given: print the usage
			if (args.length == 0) {
				ErrorReporter.printUsage();
				ErrorReporter.exit();
			}

			// 2. create a JCommander Container and a main app
			LOG.debug("setting up the cli");
			// Static state is reset at the start of every run, so repeated calls to main in one
			// JVM do not see options from an earlier run.
			CliSettings.reset();
			originalArgs = null;
			topLevelArgs = new TopLevelArgs();

			// 3. Register the command-specific objects with a key so that we know which object to query later
			//    for the parsed parameters.
			precomputeCommand = new PrecomputeCLA();
			predictCommand = new PredictCLA();
			trainCommand = new TrainCLA();

			gensignCommand = new GensignCLA();
			crossValidateCommand = new CrossValidateCLA();
			tuneCommand = new TuneCLA();

			aggregateCommand = new AggregateCLA();
			fastAggregateCommand = new FastAggregateCLA();

			validateCommand = new ValidateCLA();

			// The keys are the command names typed on the command line. parseArgs later looks up
			// the parsed command by the same key.
			commandOptions = new HashMap<String, CPSignGeneralOpts>();
			commandOptions.put("precompute", precomputeCommand);
			commandOptions.put("predict", predictCommand);
			commandOptions.put("train", trainCommand);
			commandOptions.put("gensign", gensignCommand);
			commandOptions.put("crossvalidate", crossValidateCommand);
			commandOptions.put("tune", tuneCommand);
			commandOptions.put("aggregate", aggregateCommand);
			commandOptions.put("fast-aggregate", fastAggregateCommand);
			commandOptions.put("validate", validateCommand);

			// 4. Initialize the JCommander object
			cpsignCommander = new JCommander(topLevelArgs);

			// 6. Assign commands
			for (Map.Entry<String, CPSignGeneralOpts> en : commandOptions.entrySet()) {
				// Each command is registered under its map key, so getParsedCommand returns a name
				// that commandOptions can resolve.
				cpsignCommander.addCommand(en.getKey(), en.getValue());
			}

			// Copied before parsing because parseArgs rewrites "@" arguments in place.
			// logCommandLine then shows the arguments as typed.
			originalArgs = args.clone();
			// 7. Start parsing
			parseArgs(args);

			// 8. Execute command
			CliSettings.execute();
		} catch (OutOfMemoryError e) {
			// This handler comes before the general Error handler because OutOfMemoryError is a
			// subclass of Error. It gets its own exit code and a hint about heap size.
			LOG.debug("Got a OutOfMemoryError!", e);
			LOG.error("The application run out of memory, please give the Java VM more memory by for instance giving the parameter -Xmx6G (give 6GB RAM)"
					+ "\n\nExample: java -jar -Xmx6G cpsign-[version] [command] [parameters]");
			ErrorReporter.exit(ExitCode.OUT_OF_MEMORY);
		} catch (Exception e) {
			LOG.debug(e.getMessage(), e);
			LOG.error("CPSign terminated due to unknown exception, please refer to the logfile");
			ErrorReporter.exit(ExitCode.PROGRAM_ERROR);
		} catch (Error e) {
			LOG.debug(e.getMessage(), e);
			LOG.error("CPSign terminated due to unknown error, please refer to the logfile");
			ErrorReporter.exit(ExitCode.PROGRAM_ERROR);
		}
	}

	/**
	 * Joins the arguments with single spaces and trims the trailing space. This is used for
	 * --echo.
	 */
	private static void logCommandLine() {
		StringBuilder sb = new StringBuilder("Running command:\n");

		for (int i = 0; i < originalArgs.length; i++) {
			sb.append(originalArgs[i] + " ");
		}

		LOG.info("\n" + sb.toString().trim() + "\n");
	}

	/**
	 * Parse the command line arguments
	 *
	 * @param CLIArgs command line arguments
	 */
	private static void parseArgs(String[] CLIArgs) {
		//if no commands, then print the usage
		if (CLIArgs.length == 0) {
			ErrorReporter.printUsage();
			ErrorReporter.exit();
		}

		// Arguments with the "@" prefix refer to argument files; they are resolved before parsing
		for (int i = 0; i < CLIArgs.length; i++) {
			// The entry in CLIArgs is overwritten but keeps its "@" prefix. An unreadable argument
			// file ends the program with FAULTY_ARGS.
			if (CLIArgs[i].startsWith("@")) {
				try {
					CLIArgs[i] = "@" + FileUtils2.readArgumentFile(CLIArgs[i].substring(1));
				} catch (IllegalArgumentException e) {
					// Let's stop this program here
					ErrorReporter.exitWithError(e.getMessage(), ExitCode.FAULTY_ARGS);
				}
			}
		}

		try {
			cpsignCommander.parse(CLIArgs);
		} catch (ParameterException pe) {
			//check for echo:
			for (int i = 0; i < CLIArgs.length; i++) {
				// Parsing failed, so ps.echo cannot be read. The raw arguments are searched for
				// --echo instead.
				if (CLIArgs[i].equals("--echo")) {
					logCommandLine();
					break;
				}
			}

			// With no parsed command only a general error can be given. Otherwise the usage of
			// that command is shown.
			if (cpsignCommander.getParsedCommand() == null) {
				ErrorReporter.exitWithFaultyCommand(pe.getMessage());
			} else {
				ErrorReporter.exitWithCommandUsage(pe.getMessage(), cpsignCommander.getParsedCommand(), ExitCode.FAULTY_ARGS);
			}
		} catch (Exception e) {
			LOG.debug("Exception caught in CPSignCLI", e);
			ErrorReporter.exitWithError(e.getMessage(), ExitCode.FAULTY_ARGS);
		}

		//1. Check some top level command usages, such as --version and -usage

		// Print usage if requested
		if (topLevelArgs.usage) {
			ErrorReporter.printUsage();
			ErrorReporter.exit();
		} // Print version and exit
		else if (topLevelArgs.version) {
			LOG.info(ErrorReporter.buildBanner() + "\n");
			ErrorReporter.exit();
		}

		// 2. Get the options of the parsed command
		String cmd = cpsignCommander.getParsedCommand();
		// cmd is null when only top-level options were given. HashMap returns null for that key,
		// which leads to the "Missing valid main command" exit.
		CPSignGeneralOpts ps = commandOptions.get(cmd);

		// 3. Set up logging for the command
		if (ps != null) {
			silent = ps.silent;
			logFile = ps.logfile;

			// Output is silenced before the log file is set up.
			if (silent) {
				Diagnostics.silence();
			}

			if (logFile != null) {
				try {
					Diagnostics.setLogFile(logFile.toString());// Send all error messages also
					// to a custom file
				} catch (IOException e) {
					// When the given path is a directory, the message names the default log file
					// inside it.
					if (logFile.isDirectory()) {
						LOG.error("Permission denied for creating extra log file: " + new File(logFile, Diagnostics.defaultLogFileName()).getAbsolutePath());
					} else {
						LOG.error("Permission denied for creating extra log file: " + logFile.getName());
					}
				}
			} else {
				try {
					//Start error logging to logfile
					Diagnostics.createDefaultLogFile();
				} catch (IOException ex) {
					LOG.error("Could not create standard CPSign log file, please specify a location where you have write permissions "
							+ "" + "to the --logfile flag");
				}

			}

			if (silent) {
				LOG.debug("Running in --silent mode");
			}

			//check for echo
			if (ps.echo) {
				// Echo comes after the log file is set up, so the command line is also written to
				// it.
				logCommandLine();
			}

			//configure the command now that parsing is done
			ps.configure();
		} else {
			ErrorReporter.exitWithFaultyCommand("Missing valid main command");
		}
	}
}

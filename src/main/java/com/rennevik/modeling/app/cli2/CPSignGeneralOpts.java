/*
 * General flags shared by commands through subclassing. configure turns the license value into a
 * URI and copies the debug, trace and time flags into static fields of CliSettings; subclasses
 * call it before their own configuration. The help flag is read by subclasses rather than here,
 * and logfile, silent and echo are only parsed in this class.
 */
package com.rennevik.modeling.app.cli2;

import com.beust.jcommander.Parameter;
import com.rennevik.modeling.app.cli.CliSettings;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for holding base input args
 */
public class CPSignGeneralOpts {
	/**
	 * Static and protected so subclasses log through it, as printUsage does.
	 */
	protected static Logger logger = LoggerFactory.getLogger(CPSignGeneralOpts.class);

	@ArgumentType(arg = ArgumentType.URI_OR_PATH)
	@Parameter(names = { "--license" }, description = "Path to license file", required = true)
	public String license;

	@ArgumentType(arg = ArgumentType.PATH)
	@Parameter(names = { "--logfile" },
			description = "Path to a user set logfile, will be specific for this run")
	public File logfile;

	@Parameter(names = { "--silent" }, description = "Silent mode (only print output to logfile)")
	public boolean silent;

	@Parameter(names = { "--debug" }, description = "Set logging mode to DEBUG, get verbose output",
			hidden = true)
	public boolean debug;

	@Parameter(names = { "--trace" },
			description = "Set logging mode to TRACE, get output per molecule", hidden = true)
	public boolean trace;

	@Parameter(names = { "--echo" }, description = "Echo the input arguments given to CPSign")
	public boolean echo;

	/**
	 * help = true lets JCommander accept the run even when required options such as --license are
	 * missing.
	 */
	@Parameter(names = { "-h", "--help" }, description = "Get help for this command", help = true)
	public boolean usage;

	@Parameter(names = { "--time" },
			description = "Print wall-time for all individual steps in execution")
	public boolean time;

	/**
	 * Protected, so instances are created by subclasses or within this package.
	 */
	protected CPSignGeneralOpts() {

	}

	public void configure() {
		// A missing license gives null here; parse failures are reported with the flag name by
		// getURIIfAny.
		CliSettings.licenseFile = CLIUtils.getURIIfAny(license, "--license");
		CliSettings.debug = debug;
		CliSettings.trace = trace;
		CliSettings.time = time;
	}
}

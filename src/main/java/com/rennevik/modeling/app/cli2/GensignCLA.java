/*
 * Defines the gensign subcommand, which only generates signatures, and writes its parsed options
 * into the static CliSettings. configure runs the general and signature options, then prints usage
 * and calls ErrorReporter.exit() on a help request. Otherwise it sets the gensign flag, copies the
 * SMILES and file input, and maps the output format name to a numeric code. The InputFiles and
 * OutputFormatting delegates only hold values and are read directly by configure, while printUsage
 * lists them in titled sections.
 */
package com.rennevik.modeling.app.cli2;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;
import com.rennevik.modeling.app.cli.CliSettings;
import com.rennevik.modeling.app.cli.sharedargs.SignaturesOptions;
import com.rennevik.modeling.app.cli.validators.OutputTypeValidator;
import com.rennevik.modeling.app.output.ErrorReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.javatuples.Pair;

/**
 * Collects options for GenSign mode
 *
 *
 */
@Parameters(commandDescription = "Generate signatures, no modeling or prediction")
public class GensignCLA extends CPSignGeneralOpts {

	public static final String COMMAND_NAME = "gensign";

	@ParametersDelegate
	private InputFiles inputFiles = new InputFiles();

	@ParametersDelegate
	private SignaturesOptions signOpts = new SignaturesOptions();

	@ParametersDelegate
	private OutputFormatting output = new OutputFormatting();

	@Override
	public void configure() {
		super.configure();
		signOpts.configure();
		// Usage is checked after the general options are configured but before any CliSettings
		// fields are written, so a help request exits without switching to gensign mode.
		if(super.usage){
			printUsage();
			ErrorReporter.exit();
		}
		CliSettings.generateSignatures = true;
		// gensign has no -c option, so cpType is fixed at -1 rather than set to a modeling type.
		CliSettings.cpType = -1;
		CliSettings.smiles = inputFiles.smiles;

		// Neither -p nor -sm is required by JCommander, so predictFile and smiles may both be null
		// here.
		CliSettings.predictUri = CLIUtils.getURIIfAny(inputFiles.predictFile, "-p [--predictfile]");
		
		CliSettings.outputFile = output.outputFile;
		CliSettings.compress = output.compress;
		// This is the same mapping as in the predict command: plain, plain-text and smiles give 2,
		// sdf gives 3, and everything else gives 1. Matching is case-insensitive, so '-of Smiles'
		// yields 2.
		if(output.outputFormat.equalsIgnoreCase("plain") || output.outputFormat.equalsIgnoreCase("plain-text")){
			CliSettings.outputFormat = 2;
		}else if(output.outputFormat.equalsIgnoreCase("smiles")){
			CliSettings.outputFormat = 2;
		}else if(output.outputFormat.equalsIgnoreCase("sdf")){
			CliSettings.outputFormat = 3;
		}else{ // json
			CliSettings.outputFormat = 1;
		}
	}

	public void printUsage(){
		logger.debug("gensign is printing usage");
		StringBuilder text = new StringBuilder(1500);
		text.append("Command gensign generates the signatures for given molecules. ");
		text.append("Signature generation is automatic within CPSign when running all other commands, ");
		text.append("this method is only intended to give the user a grasp of how signatures will be ");
		text.append("generated and how signature heights affect the generated signatures.");

		List<Pair<String, Object>> optsObjects = new ArrayList<Pair<String, Object>>();
		optsObjects.add(new Pair<String, Object>("Input", inputFiles));
		optsObjects.add(new Pair<String, Object>("Signature generation", signOpts));
		optsObjects.add(new Pair<String, Object>("Output", output));
		// A fresh CPSignGeneralOpts instance, not this one, supplies the General section.
		optsObjects.add(new Pair<String, Object>("General", new CPSignGeneralOpts()));

		logger.info(CLIUtils.buildUsageText("gensign", text.toString(), optsObjects).toString());
	}
	
	public class InputFiles{
		@ArgumentType(arg="[SMILES]")
		@Parameter(names={"-sm","--smiles"}, description="SMILES string to generate signatures of")
		public String smiles;
		
		@ArgumentType(arg="[URI] or [path]")
		@Parameter(names={"-p","--predictfile"}, description="File to generate signatures of. Accepted formats are SMILES, SDF or JSON")
		public String predictFile;
	}
	
	/**
	 * This class has no configure method; the outer configure copies its three fields into
	 * CliSettings.
	 */
	public class OutputFormatting{
		@ArgumentType(arg="[text]")
		@Parameter(names={"-of","--output-format"}, validateWith=OutputTypeValidator.class, description="output format of predictions, options:\n\tjson\n\tsmiles/plain\n\tsdf")
		public String outputFormat = "json";
		
		@ArgumentType(arg="[path]")
		@Parameter(names={"-o","--output"}, description="File to write output to (default is printing to screen)")
		public File outputFile;
		
		@Parameter(names="--compress", description="If the outputfile should be compressed")
		public boolean compress = false;	
	}
}

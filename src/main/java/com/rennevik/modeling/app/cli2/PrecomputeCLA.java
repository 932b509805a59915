/*
 * Holds the command-line options of the precompute command, which turns a training file into
 * sparse records and a signatures file so TCP prediction can skip signature generation. JCommander
 * fills the delegate groups; configure() then runs the general options, sets
 * CliSettings.precompute, and asks each group to store its values in CliSettings, configuring the
 * training input last. printUsage() lists the same groups under titled headings.
 */
package com.rennevik.modeling.app.cli2;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;
import com.rennevik.modeling.app.cli.sharedargs.ClassificationLabelOption;
import com.rennevik.modeling.app.cli.sharedargs.EncryptionOptions;
import com.rennevik.modeling.app.cli.sharedargs.OSGiOptions;
import com.rennevik.modeling.app.cli.sharedargs.SDFResponseOption;
import com.rennevik.modeling.app.cli.sharedargs.SignaturesOptions;
import com.rennevik.modeling.app.cli.sharedargs.TrainInputOptions;
import com.rennevik.modeling.app.cli.validators.CPTypeInteger;
import com.rennevik.modeling.app.output.ErrorReporter;
import com.rennevik.modeling.app.cli.CliSettings;

import java.util.ArrayList;
import java.util.List;

import org.javatuples.Pair;

/**
 * 
 * Configuration class containing the settings for the 
 * precompute command
 *
 */
@Parameters(commandDescription="Precompute a dataset into sparse format and signatures")
public class PrecomputeCLA extends CPSignGeneralOpts {
	
	public static final String COMMAND_NAME = "precompute";
	
	@ParametersDelegate
	private TrainInputOptions inputOpt = new TrainInputOptions();

	@ParametersDelegate
	private ModelingOptions modelOpts = new ModelingOptions();

	@ParametersDelegate
	private SDFResponseOption responseOpt = new SDFResponseOption();

	@ParametersDelegate
	private ClassificationLabelOption classOpt = new ClassificationLabelOption();

	/**
	 * The field is typed as EncryptionOptions but holds the EncryptionOptionsPrecompTrain variant,
	 * and that object's configure() is the one invoked below.
	 */
	@ParametersDelegate
	public EncryptionOptions encrOpts = new EncryptionOptions.EncryptionOptionsPrecompTrain();

	@ParametersDelegate
	public SignaturesOptions signOpts = new SignaturesOptions();
	
	@ParametersDelegate
	public OSGiOptions osgiOpts = new OSGiOptions();
	
	@Override
	public void configure() {
		// General options are configured first, and the precompute flag is set before the usage
		// check.
		super.configure();
		CliSettings.precompute = true;
		// On a usage request the help text is printed and ErrorReporter.exit() is called before
		// any group is configured.
		if(usage){
			printUsage();
			ErrorReporter.exit();
		}

		// Option groups
		responseOpt.configure();
		classOpt.configure();
		modelOpts.configure();
		encrOpts.configure();
		signOpts.configure();
		osgiOpts.configure();
		// Training input is configured last, after response, labels, modeling, encryption,
		// signature and OSGi settings are in CliSettings.
		inputOpt.configure();
	}
	
	public void printUsage(){
		logger.debug("precompute is printing usage");
		
		// The 1000 is only an initial buffer capacity; the builder grows if the text is longer.
		StringBuilder usageText = new StringBuilder(1000);
		usageText.append("The precompute command performs signature generation of SMILES and SDF files in TCP problems, " +
				"producing a sparse data file and a signatures file. ");
		usageText.append("TCP, in contrast to ACP/CCP, will train new models in each prediction thus not making it possible to train models before hand. ");
		usageText.append("By precomputing the records and signatures before hand, the precomputed data can be used as input to predict, thus " +
				"skipping the signature generation otherwise needed.");

		
		List<Pair<String, Object>> sections = new ArrayList<Pair<String,Object>>();
		// The Input section shows four groups together, including the modeling type option.
		sections.add(new Pair<String, Object>("Input", 
				new Object[]{inputOpt, responseOpt, classOpt, modelOpts}));
		sections.add(new Pair<String, Object>("Signature generation", signOpts));
		// The OSGi options are shown under the Output heading.
		sections.add(new Pair<String, Object>("Output", osgiOpts));
		sections.add(new Pair<String, Object>("Encryption", encrOpts));
		// A newly constructed CPSignGeneralOpts supplies the General section rather than this
		// parsed instance.
		sections.add(new Pair<String, Object>("General", new CPSignGeneralOpts()));

		logger.info(CLIUtils.buildUsageText(COMMAND_NAME, usageText.toString(), sections).toString());
	}
	
	/**
	 *
	 * Configuration class containing the modeling settings
	 * of a precompute command
	 * 
	 * @see CPSignGeneralOpts
	 * @see PrecomputeCLA 
	 *
	 */
	public class ModelingOptions {
		
		/**
		 * Defaults to 1, classification by the description, so omitting -c still gives CliSettings
		 * a type.
		 */
		@ArgumentType(arg = "[integer]")
		@Parameter(names = {"-c", "--cptype"}, description="Type: 1) classification, 2) regression", 
				validateWith=CPTypeInteger.CPTypeClassReg.class)
		public Integer cptype = 1;
		
		public void configure(){
			CliSettings.cpType = cptype;
		}
	}
}

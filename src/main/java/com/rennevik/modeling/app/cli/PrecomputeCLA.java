/*
 * Defines the precompute subcommand's options as a set of JCommander delegates and, once they are
 * parsed, copies them into the static AppResources settings. configure runs the general options
 * first and marks precompute mode. When help is requested it prints usage and calls
 * AppResources.exit(). Otherwise it configures each delegate that has a configure method, then
 * resolves the train and model file arguments to URIs. printUsage groups the same delegate objects
 * into titled sections for the help text.
 */
package com.rennevik.modeling.app.cli;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;
import com.rennevik.modeling.app.support.AppResources;
import com.rennevik.modeling.app.cli.sharedargs.ClassificationLabelOption;
import com.rennevik.modeling.app.cli.sharedargs.EncryptionOptions;
import com.rennevik.modeling.app.cli.sharedargs.OSGiOptions;
import com.rennevik.modeling.app.cli.sharedargs.SDFResponseOption;
import com.rennevik.modeling.app.cli.sharedargs.SignaturesOptions;
import com.rennevik.modeling.app.cli.validators.CPTypeInteger;

import java.util.ArrayList;
import java.util.List;

import org.javatuples.Pair;

/**
 * Collects options for Precompute mode
 *
 *
 */
@Parameters(commandDescription = "Precompute a dataset into sparse format and signatures")
public class PrecomputeCLA extends CPSignGeneralOpts {

	public static final String COMMAND_NAME = "precompute";

	@ParametersDelegate
	private Input inputOpt = new Input();

	@ParametersDelegate
	private ModelingOptions modelOpts = new ModelingOptions();

	@ParametersDelegate
	private SDFResponseOption responseOpt = new SDFResponseOption();

	@ParametersDelegate
	private ClassificationLabelOption classOpt = new ClassificationLabelOption();

	@ParametersDelegate
	public EncryptionOptions encrOpts = new EncryptionOptions.EncryptionOptionsPrecompTrain();

	@ParametersDelegate
	public SignaturesOptions signOpts = new SignaturesOptions();

	@ParametersDelegate
	public OSGiOptions osgiOpts = new OSGiOptions();

	@Override
	public void configure() {
		super.configure();
		// precomputeMode is set before the usage check, so it is already true even when only help
		// is printed.
		AppResources.precomputeMode = true;
		if (super.usage) {
			printUsage();
			AppResources.exit();
		}

		responseOpt.configure();
		classOpt.configure();
		modelOpts.configure();
		encrOpts.configure();
		signOpts.configure();
		osgiOpts.configure();

		// Input has no configure method of its own, so its two paths are turned into URIs here,
		// with the flag text passed alongside each value. trainFile is required, so JCommander
		// rejects a command line without -t during parsing; modelFile may be null.
		AppResources.trainFileUri = CLIUtils.getURIIfAny(inputOpt.trainFile, "-t [--trainfile]");
		AppResources.modelFileUri = CLIUtils.getURIIfAny(inputOpt.modelFile, "-m [--modelfile]");
	}

	public void printUsage() {
		logger.debug("precompute is printing usage");
		StringBuilder text = new StringBuilder(1000);
		text.append("The precompute command performs signature generation of SMILES and SDF files in TCP problems, producing a sparse ");
		text.append("data file and a signatures file. TCP, in contrast to ACP/CCP, will train new models in each prediction thus not making ");
		text.append("it possible to train models before hand. By precomputing the records and signatures before hand, the precomputed ");
		text.append("data can be used as input to predict, thus skipping the signature generation otherwise needed.");

		List<Pair<String, Object>> optsObjects = new ArrayList<Pair<String, Object>>();
		// Each pair is a section title and either one options object or an Object array of
		// several. Here the Input section lists the input, response, class label and modeling
		// flags together.
		optsObjects.add(new Pair<String, Object>("Input", new Object[] {inputOpt, responseOpt, classOpt, modelOpts }));
		optsObjects.add(new Pair<String, Object>("Signature generation", signOpts));
		optsObjects.add(new Pair<String, Object>("Output", osgiOpts));
		optsObjects.add(new Pair<String, Object>("Encryption/compression", encrOpts));
		// A new CPSignGeneralOpts instance, not this object, is passed for the General section.
		optsObjects.add(new Pair<String, Object>("General", new CPSignGeneralOpts()));

		logger.info(CLIUtils.buildUsageText("precompute", text.toString(), optsObjects).toString());
	}

	public class ModelingOptions {
		/**
		 * Defaults to 1, classification. The CPTypeClassReg validator checks the value at parse
		 * time, and configure copies it unchanged into AppResources.cpType, so '-c 2' yields
		 * cpType 2 for regression.
		 */
		@ArgumentType(arg = "[integer]")
		@Parameter(names = { "-c", "--cptype" }, description = "Type: 1) classification, 2) regression", validateWith = CPTypeInteger.CPTypeClassReg.class)
		public Integer cptype = 1;

		public void configure() {
			AppResources.cpType = cptype;
		}
	}

	public class Input {
		@ArgumentType(arg = "[URI] or [path]")
		@Parameter(names = { "-m", "--modelfile" }, description = "An existing model file to take signatures descriptors from (allowing the two models to be joined later on)")
		public String modelFile;

		@ArgumentType(arg = "[URI] or [path]")
		@Parameter(names = { "-t", "--trainfile" }, description = "Training file in SMILES, SDF or JSON format", required = true)
		public String trainFile;
	}
}

/*
 * Defines the predict subcommand's options as JCommander delegates and translates them into the
 * static AppResources settings used by prediction. configure runs the general options, then prints
 * usage and calls AppResources.exit() when help is requested. Otherwise it sets predict mode and
 * calls each delegate's configure in declaration order. Each inner class owns one group of flags
 * and writes only its own AppResources fields, parsing lists, mapping format names to numeric
 * codes and choosing a color gradient along the way. printUsage reuses the same delegate instances
 * to build sectioned help text.
 */
package com.rennevik.modeling.app.cli;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;
import com.rennevik.depict.GradientFactory;
import com.rennevik.modeling.app.support.AppResources;
import com.rennevik.modeling.app.support.ErrorReporter;
import com.rennevik.modeling.app.cli.sharedargs.ModelingOptions;
import com.rennevik.modeling.app.cli.sharedargs.SignaturesOptions;
import com.rennevik.modeling.app.cli.validators.OutputTypeValidator;
import com.rennevik.modeling.io.chemwriter.ColorUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.javatuples.Pair;

/**
 * Collects options for Predict mode
 *
 *
 */
@Parameters(commandDescription = "Predict models")
public class PredictCLA extends CPSignGeneralOpts {

	public static final String COMMAND_NAME = "predict";

	@ParametersDelegate
	private ModelingOptions modelOpts = new ModelingOptions.ModelPredict();

	@ParametersDelegate
	private ModelingOptions svmOpts = new ModelingOptions.ModelSVMParams();

	@ParametersDelegate
	private SignaturesOptions signsOpts = new SignaturesOptions();

	@ParametersDelegate
	private InputOpts inputOpts = new InputOpts();

	@ParametersDelegate
	private WhatToPredictOpts toPredict = new WhatToPredictOpts();

	@ParametersDelegate
	private OutputFormatting output = new OutputFormatting();

	@ParametersDelegate
	private EncryptionOpts encrOpts = new EncryptionOpts();

	@ParametersDelegate
	private ImageOpts imageOpts = new ImageOpts();

	@Override
	public void configure() {
		super.configure();
		if (super.usage) {
			printUsage();
			AppResources.exit();
		}

		// Unlike precompute, the mode flag is set only after the usage check, so a help request
		// leaves predictMode untouched.
		AppResources.predictMode = true;
		modelOpts.configure();
		svmOpts.configure();
		signsOpts.configure();
		inputOpts.configure();
		toPredict.configure();
		output.configure();
		encrOpts.configure();
		imageOpts.configure();
	}

	public void printUsage() {
		logger.debug("predict is printing usage");
		StringBuilder text = new StringBuilder();
		text.append("Predict new examples given trained models (APC/CCP), precomputed ");
		text.append("data (TCP) or training data in SDF/SMILES format (TCP).");

		// Each pair maps a usage section title to the delegate whose annotated fields are listed
		// under it, and the order of the pairs is the order of the sections.
		List<Pair<String, Object>> optsObjects = new ArrayList<Pair<String, Object>>();
		optsObjects.add(new Pair<String, Object>("Input", inputOpts));
		optsObjects.add(new Pair<String, Object>("Modeling", modelOpts));
		optsObjects.add(new Pair<String, Object>("(TCP only) modeling", svmOpts));
		optsObjects.add(new Pair<String, Object>("(TCP only) Signature generation", signsOpts));
		optsObjects.add(new Pair<String, Object>("Prediction", toPredict));
		optsObjects.add(new Pair<String, Object>("Output", output));
		optsObjects.add(new Pair<String, Object>("Encrypt/compress", encrOpts));
		optsObjects.add(new Pair<String, Object>("Image output", imageOpts));
		optsObjects.add(new Pair<String, Object>("General", new CPSignGeneralOpts()));

		logger.info(CLIUtils.buildUsageText("predict", text.toString(), optsObjects));
	}

	public class WhatToPredictOpts {
		@ArgumentType(arg = "[SMILES]")
		@Parameter(names = { "-sm", "--smiles" }, description = "SMILES string to predict, can optionally include a blank space and a molecule name/identfier")
		public String smiles;

		@ArgumentType(arg = "[URI] or [path]")
		@Parameter(names = { "-p", "--predictfile" }, description = "File to predict. Accepted formats are SMILES, SDF or JSON")
		public String predictFile;

		@ArgumentType(arg = "[confidence1 confidence2 .. ] or [confidence1, confidence2, .. ]")
		@Parameter(names = { "-co", "--confidences" }, variableArity = true, description = "Confidences for predictions (e.g. '0.5,0.7,0.9' or '0.5 0.7 0.9'). Should be in the range [0,1]")
		public List<String> confidences;

		@ArgumentType(arg = "[distance1 distance2 .. ] or [distance1, distance2, .. ]")
		@Parameter(names = { "-di", "--distances" }, variableArity = true, description = "(ACP/CCP regression only) Distances from to predicted midpoint (e.g. '0.5,2,5' or '0.5 2 5')")
		public List<String> distances;

		@Parameter(names = { "-cg", "--calculate-gradient" }, description = "Calculate the Significant Signature of molecules")
		public boolean calcGradient = false;

		public void configure() {
			// Confidences are written only when -co was given; otherwise AppResources.confidences
			// keeps its existing value. Because of variableArity, the list holds either one token
			// such as '0.5,0.7,0.9' or several such as '0.5', '0.7', '0.9'.
			// splitArgumentsIntoDoubleList turns either form into Doubles, and any exception it
			// throws becomes an ErrorReporter report with no cause attached.
			if (confidences != null) {
				try {
					AppResources.confidences = CLIUtils.splitArgumentsIntoDoubleList(confidences);
				} catch (Exception e) {
					ErrorReporter.report(
							"Could not parse confidence values into a list of Double. Make sure it is either a comma-separated list of values or blank-line separated list",
							null);
				}
			}
			// Distances follow the same rules as confidences; for example, '0.5 2 5' arrives as
			// three tokens and becomes three Doubles.
			if (distances != null) {
				try {
					AppResources.distances = CLIUtils.splitArgumentsIntoDoubleList(distances);
				} catch (Exception e) {
					ErrorReporter.report(
							"Could not parse distance values into a list of Double. Make sure it is either a comma-separated list of values or blank-line separated list",
							null);
				}
			}

			// These three values are copied even when their flags were absent, so smiles may
			// become null and predictFileUri gets whatever getURIIfAny returns for a null path.
			AppResources.smiles = smiles;
			AppResources.predictFileUri = CLIUtils.getURIIfAny(predictFile, "-p [--predictfile]");
			AppResources.calcGradient = calcGradient;
		}
	}

	public class OutputFormatting {
		@ArgumentType(arg = "[text]")
		@Parameter(names = { "-of", "--output-format" }, validateWith = OutputTypeValidator.class, description = "output format of predictions, options:\n\tjson\n\tsmiles/plain\n\tsdf")
		public String outputFormat = "json";

		@ArgumentType(arg = "[path]")
		@Parameter(names = { "-o", "--output" }, description = "File to write prediction output to (default is printing to screen)")
		public File outputFile;

		@Parameter(names = "--compress", description = "If the outputfile should be compressed")
		public boolean compress = false;

		public void configure() {
			// The fields are read through the enclosing class's output field, which holds this
			// same instance, since that is the object registered as the delegate and configured by
			// the outer configure.
			AppResources.outputFile = output.outputFile;
			AppResources.compressOutput = output.compress;
			// Names are matched case-insensitively: plain, plain-text and smiles all map to code
			// 2, sdf maps to 3, and anything else, including the default json, maps to 1. For
			// example, '-of SDF' yields 3.
			if (output.outputFormat.equalsIgnoreCase("plain") || output.outputFormat.equalsIgnoreCase("plain-text")) {
				AppResources.outputFormatCode = 2;
			} else if (output.outputFormat.equalsIgnoreCase("smiles")) {
				AppResources.outputFormatCode = 2;
			} else if (output.outputFormat.equalsIgnoreCase("sdf")) {
				AppResources.outputFormatCode = 3;
			} else { // json
				AppResources.outputFormatCode = 1;
			}
		}
	}

	public class InputOpts {
		@ArgumentType(arg = "[URI] or [path]")
		@Parameter(names = { "-m", "--modelfile" }, description = "(ACP/CCP) Existing model files (libsvm/liblinear format)\n(TCP) Existing precomputed data")
		public String modelFile;

		@ArgumentType(arg = "[URI] or [path]")
		@Parameter(names = { "-t", "--trainfile" }, description = "(TCP) Training file in SMILES, SDF or JSON format")
		public String trainFile;

		@ArgumentType(arg = "[text]")
		@Parameter(names = { "-rn", "--response-name" }, description = "Only required when running TCP classification without precomputed data.\n(TCP - SDFile) Name of response value to model, should match a property in the train file\n(TCP - SMILES file) Name of the column to model, should match header of that column")
		public String property;

		@ArgumentType(arg = "[label1 label2] or [label1, label2]")
		@Parameter(names = { "-l", "--labels" }, variableArity = true, description = "(TCP) Labels for response values in classification mode. Only required when running TCP classification without precomputed data.")
		public List<String> labels;

		public void configure() {
			// property is copied even when null. labels is written only when -l was given, and it
			// goes through splitArgumentsIntoList to accept both the space-separated and
			// comma-separated forms the flag description allows.
			AppResources.property = property;
			if (labels != null) {
				AppResources.labels = CLIUtils.splitArgumentsIntoList(labels);
			}
			// Unlike in precompute, neither file flag is required here, so either value passed to
			// getURIIfAny may be null.
			AppResources.trainFileUri = CLIUtils.getURIIfAny(trainFile, "-t [--trainfile]");
			AppResources.modelFileUri = CLIUtils.getURIIfAny(modelFile, "-m [--modelfile]");
		}
	}

	public class ImageOpts {
		@Parameter(names = { "-im", "--images" }, description = "Create images for each predicted molecule. Image creation is turned on by passing this flag")
		public boolean createImgs;

		/**
		 * The default path is relative to the working directory. Per the flag description, either
		 * a folder or a full .png path is accepted.
		 */
		@ArgumentType(arg = "[path]")
		@Parameter(names = { "-if", "--imagefile" }, description = "Path to where generate images should be saved, can either be a path to a specific folder or a full path include a file name (only .png file ending supported). Every image will be named '[name]-[count].png' or '[name]-[$cdk:title].png' where name is either a default name or the specified name to this flag (e.g. '.' - current folder using default file name, '/tmp/imgs/DefaultImageName.png' - use /tmp/imgs/ as directory and use 'DefaultImageName' as file name)")
		public File imageFile = new File("imgs/Image.png");

		@Parameter(names = { "--color-sign-only" }, description = "Colors only the atoms belonging to the significant signature of the prediction."
				+ "\n(Classication) If the p-value for first class is highest, the atoms part of the significant signature will be colored as the lowest color of the set gradient, or vise versa (if p-value for second class is highest, atoms part of signifiant signature will be colored after the highest color of the set gradient). Note that color-scheme 'rainbow' is not recommended when using this option, as both classes will be colored red."
				+ "\n(Regression) The atoms part of the significant signature will be colored to the highest color of the set gradient."
				+ "\n(TCP) For TCP this is the only coloring type possible and will be used as default without supplying this flag.")
		public boolean colorSignSignOnly;

		/**
		 * 'default' is a value in its own right in configure, not an alias for one of the schemes
		 * listed in the description.
		 */
		@ArgumentType(arg = "[text]")
		@Parameter(names = { "-cs", "--color-scheme" }, description = "The specified color-scheme (case in-sensitive), options:\n"
				+ "  blue:red (default)\n" + "  red:blue\n" + "  red:blue:red\n" + "  cyan:magenta\n"
				+ "  rainbow")
		public String colorScheme = "default";

		@Parameter(names = { "--color-legend" }, description = "Add a color legend at the bottom of the image")
		public boolean colorLegend;

		@Parameter(names = { "--custom-scheme" }, description = "Use a custom color scheme")
		public String customColorScheme;

		@Parameter(names = { "--atom-numbers" }, description = "Depict atom numbers")
		public boolean depictAtomNumbers;

		@ArgumentType(arg = "[color name] or [hex color]")
		@Parameter(names = { "--atom-number-color" }, description = "Color of the atom numbers")
		public String atomNumberColor = "BLUE";

		@ArgumentType(arg = "[text]")
		@Parameter(names = { "-ih", "--image-height" }, description = "The height of the generated images (in pixels)")
		public int imageHeight = 400;
		@ArgumentType(arg = "[integer]")
		@Parameter(names = { "-iw", "--image-width" }, description = "The width of the generated images (in pixels)")
		public int imageWidth = 400;

		public void configure() {
			// createImages is always written. When images are off, the method returns before
			// storing any other image setting and before checking the color scheme and atom number
			// color, so invalid values for those flags go unreported.
			AppResources.createImages = createImgs;
			if (!createImgs) {
				return;
			}

			AppResources.imageFile = imageFile;
			AppResources.colorSignOnly = colorSignSignOnly;
			AppResources.colorLegend = colorLegend;
			AppResources.depictAtomNumbers = depictAtomNumbers;
			AppResources.imageHeight = imageHeight;
			AppResources.imageWidth = imageWidth;

			// A non-empty --custom-scheme takes precedence, and -cs is then ignored entirely, even
			// if it names an unknown scheme.
			if ((customColorScheme != null) && (!customColorScheme.isEmpty())) {
				// Try to parse it
				AppResources.colorGradient = GradientFactory.getCustomGradient(customColorScheme);
			} else {
				// Scheme names are compared case-insensitively against exact strings, so
				// 'RED:BLUE' selects the red-blue gradient. The default value 'default' selects
				// the bloom gradient, and any unlisted name is reported as invalid.
				if (colorScheme.equalsIgnoreCase("default")) {
					AppResources.colorGradient = GradientFactory.getDefaultBloomGradient();
				} else if (colorScheme.equalsIgnoreCase("rainbow")) {
					AppResources.colorGradient = GradientFactory.getRainbowGradient();
				} else if (colorScheme.equalsIgnoreCase("blue:red")) {
					AppResources.colorGradient = GradientFactory.getBlueRedGradient();
				} else if (colorScheme.equalsIgnoreCase("red:blue:red")) {
					AppResources.colorGradient = GradientFactory.getRedBlueRedGradient();
				} else if (colorScheme.equalsIgnoreCase("red:blue")) {
					AppResources.colorGradient = GradientFactory.getRedBlueGradient();
				} else if (colorScheme.equalsIgnoreCase("cyan:magenta")) {
					AppResources.colorGradient = GradientFactory.getCyanMagenta();
				} else {
					ErrorReporter.report("Parameter -cs [--color-scheme] was not any of the valid options", null);
				}
			}

			// atomNumberColor defaults to 'BLUE', so this conversion runs whenever images are
			// enabled, unless the flag is set to an empty string. A string that str2Color rejects
			// with an exception is reported as an invalid color.
			if ((atomNumberColor != null) && (!atomNumberColor.isEmpty())) {
				try {
					AppResources.atomNumberColor = ColorUtils.str2Color(atomNumberColor);
				} catch (Exception e) {
					ErrorReporter.report(
							"Parameter --atom-number-color must be a single valid color name or a hexadecimal color value (i.e. BLUE, RED, #f21e13)",
							null);
				}
			}
		}
	}

	public class EncryptionOpts {
		/**
		 * Declared with password = true, so JCommander treats it as a password parameter.
		 * configure copies the resulting value, which is null when the flag is absent.
		 */
		@Parameter(names = "--two-factor-pin", password = true, description = "If two-factor encryption is used and key has a non-default PIN")
		public String yubiKeyPin;

		public void configure() {
			AppResources.yubiKeyPin = yubiKeyPin;
		}
	}
}

/*
 * Declares the JCommander options of the predict command and turns the parsed values into static
 * fields of CliSettings. The top-level class attaches shared option groups from sharedargs, plus
 * inner groups for encryption, output, percentiles, prediction targets, input files and images,
 * each with @ParametersDelegate so JCommander fills them alongside the general options. After
 * parsing, configure runs the parent's configure, handles a usage request, sets the predict flag
 * and then has each group copy or convert its fields into CliSettings. Invalid output paths, color
 * schemes or atom-number colors are reported through ErrorReporter with ExitCode.FAULTY_ARGS.
 */
package com.rennevik.modeling.app.cli2;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;
import com.rennevik.util.Statistics;
import com.rennevik.depict.GradientFactory;
import com.rennevik.modeling.app.ExitCode;
import com.rennevik.modeling.app.cli.sharedargs.ClassificationLabelOption;
import com.rennevik.modeling.app.cli.sharedargs.ModelingOptions;
import com.rennevik.modeling.app.cli.sharedargs.SignaturesOptions;
import com.rennevik.modeling.app.cli.validators.OutputTypeValidator;
import com.rennevik.modeling.app.output.ErrorReporter;
import com.rennevik.modeling.app.cli.CliSettings;
import com.rennevik.modeling.commons.FileUtils2;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.javatuples.Pair;

@Parameters(commandDescription = "Predict models")
public class PredictCLA extends CPSignGeneralOpts{
	
	/**
	 * Used as the command name in the usage text and in the error raised by OutputFormatting when
	 * the output file cannot be opened.
	 */
	public static final String COMMAND_NAME = "predict";
	
	/**
	 * modelOpts and svmOpts share the ModelingOptions type but hold different subclasses,
	 * ModelPredict and ModelSVMParams; each is configured and listed in the usage text on its own.
	 */
	@ParametersDelegate
	private ModelingOptions modelOpts = new ModelingOptions.ModelPredict();
	@ParametersDelegate
	private ModelingOptions svmOpts = new ModelingOptions.ModelSVMParams(); 
	@ParametersDelegate
	private SignaturesOptions signsOpts = new SignaturesOptions(); 
	@ParametersDelegate
	private InputOpts inputOpts = new InputOpts();
	@ParametersDelegate
	private ClassificationLabelOption classOpt = new ClassificationLabelOption();
	@ParametersDelegate
	private WhatToPredictOpts toPredict = new WhatToPredictOpts();
	/**
	 * Typed as this file's inner TrainOpts, which carries only --percentiles; TrainCLA declares a
	 * separate TrainOpts of its own.
	 */
	@ParametersDelegate
	private TrainOpts percentilesTCPOpts = new TrainOpts();
	@ParametersDelegate
	private OutputFormatting output = new OutputFormatting();
	@ParametersDelegate
    private EncryptionOpts encrOpts = new EncryptionOpts();
	@ParametersDelegate
	private ImageOpts imageOpts = new ImageOpts();

	@Override
	public void configure() {
		// The parent configuration runs first, and a usage request is handled before
		// CliSettings.predict or any group setting is written.
		super.configure();
		if(usage){
			this.printUsage();
			ErrorReporter.exit();
		}
		CliSettings.predict=true;
		modelOpts.configure();
		svmOpts.configure();
		signsOpts.configure();
		inputOpts.configure();
		toPredict.configure();
		output.configure();
		encrOpts.configure();
		imageOpts.configure();
		percentilesTCPOpts.configure();
		classOpt.configure();
	}
	
	public void printUsage(){
		logger.debug("predict is printing usage");
		StringBuilder declaration = new StringBuilder("Predict new examples given trained models (APC/CCP), precomputed data (TCP) or training data in SDF/SMILES format (TCP).");
		// Each pair holds a section heading and either a single options object or an Object[] of
		// several; the pairs reach CLIUtils.buildUsageText in insertion order.
		List<Pair<String,Object>> groups = new ArrayList<Pair<String,Object>>();
		groups.add(new Pair<String,Object>("Input",new Object[]{inputOpts,classOpt}));
		groups.add(new Pair<String,Object>("Modeling",modelOpts));
		groups.add(new Pair<String,Object>("(TCP only) modeling",svmOpts));
		groups.add(new Pair<String,Object>("(TCP only) Signature generation",signsOpts));
		groups.add(new Pair<String,Object>("(TCP only) Computing percentiles",percentilesTCPOpts));
		groups.add(new Pair<String,Object>("Prediction", toPredict));
		groups.add(new Pair<String,Object>("Output",output));
		groups.add(new Pair<String,Object>("Encrypt",encrOpts));
		groups.add(new Pair<String,Object>("Image output",imageOpts));
		// A fresh CPSignGeneralOpts instance, not this object, supplies the General section.
		groups.add(new Pair<String,Object>("General",new CPSignGeneralOpts()));
		
		// The finished usage text is written at info level through the inherited logger.
		logger.info(CLIUtils.buildUsageText(COMMAND_NAME, declaration.toString(), groups));
	}
	
	public class EncryptionOpts{
		/**
		 * With password=true JCommander reads the value from a console prompt after the flag; when
		 * the option is absent the field stays null and configure copies that null into
		 * CliSettings.yubiPin.
		 */
		@Parameter(names={"--two-factor-pin"}, description="If two-factor encryption is used and key has a non-default PIN", password=true)
        public String yubiKeyPin;

		public void configure(){
			CliSettings.yubiPin = yubiKeyPin;
		}
	}
	
	public class OutputFormatting{
		/**
		 * OutputTypeValidator checks the string during parsing; configure passes it on through
		 * setOutputFormatCPSign, with json as the default.
		 */
		@ArgumentType(arg="[text]")
		@Parameter(names={"-of","--output-format"}, validateWith= OutputTypeValidator.class, description="output format of predictions, options:\n" +
				"\tjson\n" +
				"\tsmiles/plain\n" +
				"\tsdf/sdf-v2000\n" +
				"\tsdf-v3000")
		public String outputFormat = "json";
		
		@ArgumentType(arg="[path]")
		@Parameter(names={"-o","--output"}, description="File to write prediction output to (default is printing to screen)")
		public String outputFile;
		
		@Parameter(names={"--output-inchi"}, description="Generate InChI and InChIKey in the output")
        public boolean printInChI = false;

        @Parameter(names={"--compress"}, description="If the outputfile should be compressed")
        public boolean compress = false;

        public void configure(){
        	// A null or empty -o leaves CliSettings.outputFile as it was; otherwise
        	// FileUtils2.openOutput opens the file, and any exception is reported together with
        	// the command usage and the exception's message.
        	if (outputFile!=null && !outputFile.isEmpty()) {
                try {
                    CliSettings.outputFile = FileUtils2.openOutput(outputFile);
                } catch (Exception e) {
                    ErrorReporter.exitWithCommandUsage("Parameter -o [--output] was not valid: " + e.getMessage(), COMMAND_NAME, ExitCode.FAULTY_ARGS);
                }
            }
        	
        	// These two flags are copied whether or not an output file was given.
        	CliSettings.printInChI=printInChI;
        	CliSettings.compress=compress;
        	OutputTypeValidator.setOutputFormatCPSign(outputFormat);
        }
        
	}
	
	public class TrainOpts{
		/**
		 * Defaults to 0 in predict mode; configure copies the value unchanged into
		 * CliSettings.percentiles.
		 */
		@ArgumentType(arg="[integer]")
        @Parameter(names = {"--percentiles"}, description="This option is solely for when running predict in tcp mode using chemical data (i.e. not run precompute or train before) and predicting gradients for molecules (either for images or the gradients themselves). This is a extremely time consuming step in predicting. Percentiles are only used for image rendering and calculating gradients for predictions, save time and set this flag to 0 if neither of this will be used.")
        public Integer maxNumMolsForPercentiles = 0;
		
		public void configure(){
			CliSettings.percentiles=maxNumMolsForPercentiles;
		}
	}
	
	public class WhatToPredictOpts{
		@ArgumentType(arg="[SMILES]")
		@Parameter(names={"-sm","--smiles"}, description="SMILES string to predict, can optionally include a blank space and a molecule name/identfier")
		public String smiles;
		
		@ArgumentType(arg="[URI] or [path]")
		@Parameter(names={"-p","--predictfile"}, description="File to predict. Accepted formats are SMILES, SDF or JSON")
		public String predictFile;
		
		/**
		 * variableArity lets the flag take several following tokens; the list stays null when the
		 * flag is absent and is copied as is into CliSettings.confidences.
		 */
		@ArgumentType(arg="[confidence1 confidence2 .. ] or [confidence1, confidence2, .. ]")
		@Parameter(names={"-co","--confidences"}, variableArity=true, listConverter=CLIUtils.DoubleListConverter.class, 
				validateWith= CLIUtils.DoubleListValidator.class, description="Confidences for predictions (e.g. '0.5,0.7,0.9' or '0.5 0.7 0.9'). Should be in the range [0,1]")
		public List<Double> confidences;
		
		/**
		 * Parsed the same way as confidences and likewise left null when not given.
		 */
		@ArgumentType(arg="[distance1 distance2 .. ] or [distance1, distance2, .. ]")
		@Parameter(names={"-di","--distances"}, variableArity=true, listConverter=CLIUtils.DoubleListConverter.class, 
				validateWith= CLIUtils.DoubleListValidator.class, description="(ACP/CCP regression only) Distances from to predicted midpoint (e.g. '0.5,2,5' or '0.5 2 5')")
		public List<Double> distances;
		
        @Parameter(names = {"-cg", "--calculate-gradient"}, description="Calculate the Significant Signature of molecules")
        public boolean calcGradient = false;
        
        public void configure(){
        	CliSettings.confidences = confidences;
        	CliSettings.distances = distances;
        	CliSettings.smiles = smiles;
        	// The file option goes through CLIUtils.getURIIfAny with its flag text as the second
        	// argument, while smiles and the two lists are copied without checks here.
        	CliSettings.predictUri = CLIUtils.getURIIfAny(predictFile, "-p [--predictfile]");
        	CliSettings.predictSignificantSignature=calcGradient;
        }
	}
	
	public class InputOpts{
		@ArgumentType(arg="[URI] or [path]")
		@Parameter(names={"-m","--modelfile"}, description="(ACP/CCP) Existing model files (libsvm/liblinear format)\n" +
				"(TCP) Existing precomputed data")
		public String modelFile;
		
		@ArgumentType(arg="[URI] or [path]")
		@Parameter(names={"-t","--trainfile"}, description="(TCP) Training file in SMILES, SDF or JSON format")
		public String trainFile;
		
		@ArgumentType(arg="[text]")
		@Parameter(names={"-rn","--response-name"}, description="Only required when running TCP classification without precomputed data.\n" +
				"(TCP - SDFile) Name of response value to model, should match a property in the train file\n" +
				"(TCP - SMILES file) Name of the column to model, should match header of that column")
		public String property;
		
		public void configure(){
			CliSettings.property = property;
        	CliSettings.trainUri = CLIUtils.getURIIfAny(trainFile, "-t [--trainfile]");
        	// Both file options are resolved through CLIUtils.getURIIfAny with their flag text;
        	// the response name is copied unchanged, null included.
        	CliSettings.modelFileIn = CLIUtils.getURIIfAny(modelFile, "-m [--modelfile]");
		}
	}
	
	public class ImageOpts{
		@Parameter(names={"-im","--images"}, description="Create images for each predicted molecule. Image creation is turned on by passing this flag")
		public boolean createImgs;
		
		/**
		 * JCommander converts the path string into a File; the default imgs/Image.png is relative
		 * to the working directory.
		 */
		@ArgumentType(arg="[path]")
		@Parameter(names={"-if","--imagefile"}, description="Path to where generate images should be saved, can either be a path to a specific folder or a full path include a file name " +
				"(only .png file ending supported). Every image will be named '[name]-[count].png' or '[name]-[$cdk:title].png' where name is " +
				"either a default name or the specified name to this flag (e.g. '.' - current folder using default file name, '/tmp/imgs/DefaultImageName.png' - use /tmp/imgs/ as directory and use 'DefaultImageName' as file name)")
		public File imageFile = new File("imgs/Image.png");
		
		@Parameter(names="--color-sign-only", 
				description="Colors only the atoms belonging to the significant signature of the prediction.\n" +
						"(Classication) If the p-value for first class is highest, the atoms part of the significant signature will be colored as the lowest color of the set gradient, or vise versa (if p-value for second class is highest, atoms part of signifiant signature will be colored after the highest color of the set gradient). " +
						"Note that color-scheme 'rainbow' is not recommended when using this option, as both classes will be colored red.\n" +
						"(Regression) The atoms part of the significant signature will be colored to the highest color of the set gradient.")
		public boolean colorSignSignOnly;
		
		@ArgumentType(arg="[text]")
		@Parameter(names={"-cs","--color-scheme"},  
				description="The specified color-scheme (case in-sensitive), options:\n" +
	            "  blue:red (default)\n" +
	            "  red:blue\n" +
	            "  red:blue:red\n" +
	            "  cyan:magenta\n" +
	            "  rainbow")
		public String colorScheme = "default";
		@Parameter(names={"--color-legend"}, description="Add a color legend at the bottom of the image")
	    public boolean colorLegend;
		@Parameter(names={"--custom-scheme"}, description="Use a custom color scheme")
	    public String customColorScheme;

	    @Parameter(names={"--atom-numbers"}, description="Depict atom numbers")
	    public boolean depictAtomNumbers;
	    @ArgumentType(arg="[color name] or [hex color]")
	    @Parameter(names={"--atom-number-color"}, description="Color of the atom numbers")
	    public String atomNumberColor = "BLUE";

	    /**
	     * Both sizes are plain ints defaulting to 400 pixels and are copied into CliSettings
	     * without range checks.
	     */
	    @ArgumentType(arg="[text]")
	    @Parameter(names={"-ih","--image-height"}, description="The height of the generated images (in pixels)")
	    public int imageHeight = 400;
	    @ArgumentType(arg="[integer]")
	    @Parameter(names={"-iw","--image-width"},
	            description="The width of the generated images (in pixels)")
	    public int imageWidth = 400;
	    
	    public void configure(){
	    	// depictMode is set in every case; when images are off the method returns here, so
	    	// every other image-related CliSettings field keeps its previous value.
	    	CliSettings.depictMode = createImgs;
	    	
	    	if(!createImgs){
	    		return;
	    	}
	    	
	    	CliSettings.imageFile = imageFile;
	    	CliSettings.colorSignificantSignatureOnly = colorSignSignOnly;
	    	// The legend flag is stored in CliSettings.imageEnabled.
	    	CliSettings.imageEnabled = colorLegend;
	    	CliSettings.depictAtomNumbers = depictAtomNumbers;
	    	CliSettings.imageHeight = imageHeight;
	    	CliSettings.imageWidth = imageWidth;
	    	
	    	// A non-empty --custom-scheme takes precedence and -cs is then not examined at all,
	    	// even if it holds an unknown name. Otherwise -cs is compared case-insensitively
	    	// against whole names, e.g. 'Red:Blue' selects getRedBlueGradient, while 'red-blue'
	    	// reaches the final branch and exitWithError.
	    	if(customColorScheme == null || customColorScheme.isEmpty()){
	    		// The field's initial value 'default' maps to the bloom gradient.
	    		if(colorScheme.equalsIgnoreCase("default")){
		    		CliSettings.colorGradient=GradientFactory.getDefaultBloomGradient();
		    	}
		    	else if(colorScheme.equalsIgnoreCase("rainbow")){
		    		CliSettings.colorGradient=GradientFactory.getRainbowGradient();
		    	}
		    	else if (colorScheme.equalsIgnoreCase("blue:red")) {
		    		CliSettings.colorGradient=GradientFactory.getBlueRedGradient();
				}
		    	else if (colorScheme.equalsIgnoreCase("red:blue:red")) {
		    		CliSettings.colorGradient=GradientFactory.getRedBlueRedGradient();
				}
		    	else if (colorScheme.equalsIgnoreCase("red:blue")) {
		    		CliSettings.colorGradient=GradientFactory.getRedBlueGradient();
				}
		    	else if(colorScheme.equalsIgnoreCase("cyan:magenta")) {
		    		CliSettings.colorGradient=GradientFactory.getCyanMagenta();
				}
		    	else {
		        	ErrorReporter.exitWithError("Parameter -cs [--color-scheme] was not any of the valid options", ExitCode.FAULTY_ARGS);
				}
	    	}
	    	else{
	    		// The custom scheme string is handed unparsed to
	    		// GradientFactory.getCustomGradient.
	    		CliSettings.colorGradient = GradientFactory.getCustomGradient(customColorScheme);
	    	}
	    	
	    	
	        // atomNumberColor starts as BLUE, so this conversion runs whenever images are on
	        // unless the option is set to an empty string; any exception from getColor becomes a
	        // FAULTY_ARGS error listing the accepted forms.
	        if (atomNumberColor!=null && !atomNumberColor.isEmpty()) {
	            try {
	            	CliSettings.atomNumbersColor = getColor(atomNumberColor);
	            }
	            catch (Exception e) {
	                ErrorReporter.exitWithError("Parameter --atom-number-color must be a single valid color name or a hexadecimal color value (i.e. BLUE, RED, #f21e13)", ExitCode.FAULTY_ARGS);
	            }
	        }
	    }

	    // Accepts a hexadecimal color value or one of the java.awt.Color constant names
	    private Color getColor(String colorText){
	    	// An empty string yields white, though configure only calls this with non-empty text.
	    	if(colorText.isEmpty()){
	    		return Color.WHITE;
	    	}
	    	// Statistics.decodeColor is tried first and a null result means the text was not
	    	// decoded; only then are the names compared case-insensitively, so 'lightgray' matches
	    	// LIGHT_GRAY while 'purple' falls through to the exception.
	    	Color decoded = Statistics.decodeColor(colorText);
	    	if(decoded != null){
	    		return decoded;
	    	}
	    	if(colorText.equalsIgnoreCase("BLUE")){
	    		return Color.BLUE;
	    	}
	    	else if(colorText.equalsIgnoreCase("BLACK")){
	    		return Color.BLACK;
	    	}
	    	else if(colorText.equalsIgnoreCase("YELLOW")){
	    		return Color.YELLOW;
	    	}
	    	else if(colorText.equalsIgnoreCase("CYAN")){
	    		return Color.CYAN;
	    	}
	    	else if(colorText.equalsIgnoreCase("RED")){
	    		return Color.RED;
	    	}
	    	else if(colorText.equalsIgnoreCase("GREEN")){
	    		return Color.GREEN;
	    	}
	    	else if(colorText.equalsIgnoreCase("WHITE")){
	    		return Color.WHITE;
	    	}
	    	else if(colorText.equalsIgnoreCase("PINK")){
	    		return Color.PINK;
	    	}
	    	else if(colorText.equalsIgnoreCase("MAGENTA")){
	    		return Color.MAGENTA;
	    	}
	    	else if(colorText.equalsIgnoreCase("ORANGE")){
	    		return Color.ORANGE;
	    	}
	    	else if(colorText.equalsIgnoreCase("DARK_GRAY") || colorText.equalsIgnoreCase("DARKGRAY")){
	    		return Color.DARK_GRAY;
	    	}
	    	else if(colorText.equalsIgnoreCase("LIGHT_GRAY") || colorText.equalsIgnoreCase("LIGHTGRAY")){
	    		return Color.LIGHT_GRAY;
	    	}
	    	// Thrown for any text neither decoded nor matched; ImageOpts.configure catches it and
	    	// reports the accepted color forms.
	    	throw new IllegalArgumentException("Was given argument '" + colorText + "' which cannot be converted to a Color");
	    }
	}
	

}

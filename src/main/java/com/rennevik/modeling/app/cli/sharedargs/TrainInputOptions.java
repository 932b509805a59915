package com.rennevik.modeling.app.cli.sharedargs;

import com.beust.jcommander.Parameter;
import com.rennevik.modeling.app.cli2.ArgumentType;
import com.rennevik.modeling.app.cli2.CLIUtils;
import com.rennevik.modeling.app.cli.CliSettings;

/**
 * JCommander option grouping for different training files. Used to learn/train the model.
 * Also supports pre-computed data file for training.
 */
public class TrainInputOptions {


    // Files for training

    /**
     * Option selecting main training path.
     */
    @ArgumentType(arg = "[URI] or [path]")
    @Parameter(names = {"-t", "--trainfile"}, description = "Training file in SMILES, SDF or JSON format")
    public String trainFile;

    /**
     * Option for pre-computed model
     */
    @ArgumentType(arg = "[URI] or [path]")
    @Parameter(names = {"-m", "--modelfile"}, description =
            "Model file with precomputed data")
    public String modelFile;


    /**
     * Option selecting proper-train path.
     */
    @ArgumentType(arg = "[URI] or [path]")
    @Parameter(names = {"-pt", "--proper-trainfile"}, description =
            "Training file for molecules that exclusively should be used for " +
                    "training the scoring algorithm. In SMILES, SDF or JSON format")
    public String properTrainExclusiveFile;
    /**
     * Option selecting calibration-train path.
     */
    @ArgumentType(arg = "[URI] or [path]")
    @Parameter(names = {"-ct", "--calibration-trainfile"}, description =
            "Training file for molecules that exclusively should be used for " +
                    "calibrating the predictions. In SMILES, SDF or JSON format")
    public String calibrationExclusiveTrainFile;


    /**
     * Applies parsed file selections to CLI configuration state.
     */
    public void configure() {
        // Each option accepts a URI or a plain path and is resolved independently, and none is
        // required here. The second argument is the flag text of the option being resolved,
        // matching its @Parameter names.
        CliSettings.trainUri = CLIUtils.getURIIfAny(trainFile, "-t [--trainfile]");
        CliSettings.modelFileIn = CLIUtils.getURIIfAny(modelFile, "-m [--modelfile]");
        CliSettings.modelCacheUri = CLIUtils.getURIIfAny(properTrainExclusiveFile, "-pt [--proper-trainfile]");
        CliSettings.outputUri = CLIUtils.getURIIfAny(calibrationExclusiveTrainFile, "-ct [--calibration-trainfile]");
    }


}

package com.rennevik.modeling.ml.cp.acp;

import com.rennevik.modeling.commons.auth.InvalidLicenseException;
import com.rennevik.modeling.encryption.EncryptionSpecification;
import com.rennevik.modeling.io.DataSource;
import com.rennevik.modeling.ml.base.Learner;
import com.rennevik.modeling.ml.cp.icp.ICPModel;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;

/**
 * Represents an Aggregated Inductive Conformal Probabilistic model
 */
public interface ACPModel extends Learner {
    /**
     * The ICP model used by each aggregated member of this ensemble.
     */
    ICPModel getICPImplementation();

    /**
     * Sets if the information of the training should be logged
     *
     * @param shouldLog true to log training info, false to not log training info
     */
    void setLogTrainingInfo(boolean shouldLog);

    /**
     * States if the learner can predict
     * <br>
     *
     * @return True if can predict
     */
    @Override
    boolean isTrained();

    /**
     * Return the strategy to be used.
     *
     * @return ACP: Aggregated Conformal Predictors, CCP: Cross Conformal Predictors.
     */
    ACP_STRATEGY getStrategy();

    /**
     * Sets the learning and prediction strategy to be followed.
     *
     * @param value ACP: Aggregated Conformal Predictors, CCP: Cross Conformal Predictors.
     */
    void setStrategy(ACP_STRATEGY value);

    /**
     * Writes the calibrated ICP models under the given path. The flag decides whether file names
     * get an iteration prefix, and loading has to look for the same names.
     */
    void writeModelFiles(File calibratedICPModelPath, boolean generateIterationsPrefix) throws IOException, IllegalAccessException, InvalidLicenseException;

    /**
     * This is the encrypted counterpart of writeModelFiles. Files written here need the matching
     * EncryptionSpecification when loadModelFiles reads them.
     */
    void writeModelFilesEncrypted(File calibratedICPModelPath, EncryptionSpecification encryption) throws IOException, IllegalAccessException, InvalidLicenseException, InvalidKeyException;

    /**
     * numModels gives how many calibrated ICP model files are read from the path. It should match
     * the number that was written.
     */
    void loadModelFiles(File calibratedICPModelPath, int numModels, EncryptionSpecification encryption) throws IOException, InvalidKeyException;

    /**
     * Loads the one calibrated ICP model at calibrationIndex from the data source, under the given
     * name.
     */
    void loadModel(DataSource calibratedICPModelSource, int calibrationIndex, String calibratedICPModelName, EncryptionSpecification encryption) throws IOException, IllegalAccessException, IllegalArgumentException, InvalidKeyException;

    /**
     * How many samples does the model have trained
     *
     * @return numObservations
     */
    int getNumObservations();


    /**
     * Sets the number of observations
     */
    void setNumObservations(int value);

    /**
     * ACP aggregates ICPs calibrated on separate random splits, while CCP aggregates
     * cross-conformal folds.
     */
    enum ACP_STRATEGY {
        ACP, CCP
    }

}

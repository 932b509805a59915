/*
 * Builds a conformal regressor from several inductive conformal predictors and combines their
 * outputs. Training makes an untrained copy of the template `icp` for each data split: k-fold
 * splits for the cross (CCP) strategy, random splits for the aggregated (ACP) strategy. Each copy
 * is trained and kept in `models`. Predictions and gradients query every model and combine the
 * per-model numbers with DatasetSplit.aggregate. Save and load pair each model with a file named
 * by appending "." and its 1-based position to a base path. crossValidate trains a separate nested
 * ACP per fold to measure validity, interval width and RMSE.
 */
package com.rennevik.modeling.acp;

import com.rennevik.modeling.CVResult;
import com.rennevik.modeling.DataSource;
import com.rennevik.modeling.DatasetSplit;
import com.rennevik.modeling.GradientResult;
import com.rennevik.modeling.ISeedGenerator;
import com.rennevik.modeling.SeedGenerators;
import com.rennevik.modeling.data.ISparseFeature;
import com.rennevik.modeling.data.Problem;
import com.rennevik.modeling.data.SparseFeature;
import com.rennevik.modeling.encryption.IEncryptionSpec;
import com.rennevik.modeling.icp.ICPRegression;
import com.rennevik.modeling.icp.ICPRegressionResult;
import com.rennevik.modeling.icp.IICPModel;
import com.rennevik.modeling.licensing.auth.LicenseChecker;
import com.rennevik.modeling.nonconf.INonconfMeasureRegression;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.javatuples.Pair;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aggregated or cross conformal predictor for regression, built from several ICP models
 */
public class ACPRegressionImpl implements IACPRegression {

    private final static Logger logger = LoggerFactory.getLogger(ACPRegressionImpl.class);

    /**
     * Sets the measure on the template and on every trained model. Copies made later by
     * copyUntrained therefore start from it, and models that already exist use it from then on.
     * The null and empty check lets this be called before any training or loading.
     */
    @Override
    public void setNonconfMeasure(INonconfMeasureRegression measure) {
        this.icp.setNonconfMeasure(measure);
        if (models != null && !models.isEmpty()) {
            for (ICPRegression model : models) {
                model.setNonconfMeasure(measure);
            }
        }
    }

    @Override
    public INonconfMeasureRegression getNonconfMeasure() {
        return icp.getNonconfMeasure();
    }

    /**
     * Null until a training or load call fills it. Each entry was trained on one split, and its
     * position plus one is its file suffix.
     */
    private List<ICPRegression> models;
    /**
     * Template model: copied for each new member, and also the holder of numObservations and the
     * base properties.
     */
    private ICPRegression icp;
    /**
     * Null until trainCCP, trainACP or setStrategy assigns it. getProperties needs it whenever
     * models exist.
     */
    private ACP_STRATEGY strategy = null;
    /**
     * Passed to DataSplitter so that the splits, and thus the trained models, follow this
     * generator.
     */
    private ISeedGenerator seedGenerator = SeedGenerators.getDefault();
    /**
     * Chooses whether training progress is logged at info or debug level.
     */
    private boolean logTrainingInfo = true;

    public ACPRegressionImpl(ICPRegression underlyingICP) {
        this.icp = underlyingICP;
    }

    @Override
    public void setSeedGenerator(ISeedGenerator seedGenerator) {
        // A null argument is ignored and the current generator is kept.
        if (seedGenerator != null) {
            this.seedGenerator = seedGenerator;
        }
    }

    @Override
    public List<ICPRegression> getModels() {
        return models;
    }

    @Override
    public void setModels(List<ICPRegression> models) {
        this.models = models;
    }

    /**
     * Requires models to be set. With base path "/m/model", the first model goes to "/m/model.1"
     * and the second to "/m/model.2", matching what loadModelFiles reads back.
     */
    @Override
    public void writeModelFiles(File file, boolean compressed) throws IOException, IllegalAccessException {
        if(compressed) {
            for (ICPRegression model : models) {
                model.saveCompressed(file.getAbsolutePath() + "." + (models.indexOf(model) + 1));
            }
        }else{
            for (ICPRegression model : models) {
                model.save(file.getAbsolutePath() + "." + (models.indexOf(model) + 1));
            }
        }
    }

    /**
     * Same naming as writeModelFiles, counting positions with the loop index and passing encSpec
     * to each model.
     */
    @Override
    public void writeModelFilesEncrypted(File file, IEncryptionSpec encSpec) throws IOException, IllegalAccessException {
        for (int i = 0; i < models.size(); i++) {
            models.get(i).saveEncrypted(file.getAbsolutePath() + "." + (i + 1), encSpec);
            logger.debug("written ICP " + (i + 1) + "/" + models.size());
        }
    }

    /**
     * Replaces any current models with numberOfModels fresh template copies, read from path.1 up
     * to path.N. A count of 0 leaves an empty list, so isTrained then returns false.
     */
    @Override
    public void loadModelFiles(File file, int numberOfModels, IEncryptionSpec encSpec) throws IOException, IllegalAccessException, IllegalArgumentException {
        models = new ArrayList<ICPRegression>();
        for (int i = 1; i <= numberOfModels; i++) {
            ICPRegression model = icp.copyUntrained();
            model.fromFiles(file.getAbsolutePath() + "." + i, encSpec);
            logger.info("Loaded model " + i + "/" + numberOfModels);
            models.add(model);
        }

        // Only the first loaded model is checked. A null measure means the caller must call
        // setNonconfMeasure before predicting.
        if(numberOfModels > 0 && models.get(0).getNonconfMeasure() == null){
            logger.info("The model was trained using a custom nonconformity-measure, please set the nonconformity-measure again");
        }
    }

    /**
     * Computes each model's gradient at the given confidence, then merges the gradients and the
     * predicted values position by position.
     */
    @Override
    public GradientResult calculateGradient(ISparseFeature[] x, double confidence) throws IllegalAccessException {
        if(models == null || models.isEmpty()){
            throw new IllegalAccessException("No models loaded/trained yet");
        }

        List<GradientResult> results = new ArrayList<GradientResult>();
        List<Double> yhats = new ArrayList<Double>();

        for (ICPRegression model : getModels()) {
            GradientResult result = model.calculateGradient(x, confidence);
            results.add(result);
            yhats.add(result.getY_hat());
        }

        return averageGradients(results, yhats);
    }

    /**
     * Same flow as the overload above, but calls each model's gradient method without a
     * confidence.
     */
    @Override
    public GradientResult calculateGradient(ISparseFeature[] x) throws IllegalAccessException {
        if(models == null || models.isEmpty()){
            throw new IllegalAccessException("No models loaded/trained yet");
        }

        List<GradientResult> results = new ArrayList<GradientResult>();
        List<Double> yhats = new ArrayList<Double>();

        for (ICPRegression model : getModels()) {
            GradientResult result = model.calculateGradient(x);
            results.add(result);
            yhats.add(result.getY_hat());
        }

        return averageGradients(results, yhats);
    }

    /**
     * Assumes every result has a gradient array as long as the first and in the same order. The
     * feature index comes from the first result only. For example, with (3, 0.2),(7, -1) and (3,
     * 0.4),(7, -3), position 0 becomes index 3 with aggregate(0.2, 0.4). Callers guarantee the
     * list is not empty.
     */
    private static GradientResult averageGradients(List<GradientResult> results, List<Double> yhats){
        SparseFeature[] gradient = new SparseFeature[results.get(0).getGradient().length];
        for (int i = 0; i < gradient.length; i++) {
            List<Double> grads = new ArrayList<Double>();
            int index = results.get(0).getGradient()[i].getIndex();
            for (GradientResult res : results) {
                grads.add(res.getGradient()[i].getValue());
            }
            double avg = DatasetSplit.aggregate(grads);
            gradient[i] = new SparseFeature(index, avg);
        }
        double avg = DatasetSplit.aggregate(yhats);
        GradientResult result = new GradientResult(gradient, avg);
        return result;
    }

    /**
     * Gets one point prediction per model and aggregates y_hat and e_hat. For each confidence, it
     * then derives a distance per model from that model's nonconformity scores and aggregates
     * those distances into one result.
     */
    @Override
    public List<ACPRegressionResult> predictDistances(ISparseFeature[] x, List<Double> confidences) throws IllegalAccessException {
        if(models == null || models.size() <= 0){
            throw new IllegalAccessException("No models available to predict on");
        }

        List<Double> predictions = new ArrayList<Double>();
        List<Double> epsilons = new ArrayList<Double>();
        List<ACPRegressionResult> results = new ArrayList<ACPRegressionResult>();
        List<Double> distances = new ArrayList<Double>();

        for (ICPRegression model : getModels()) {
            ICPRegressionResult result = model.predictPoint(x);
            predictions.add(result.getY_hat());
            epsilons.add(result.getE_hat());
        }

        double y_hat = DatasetSplit.aggregate(predictions);
        double e_hat = DatasetSplit.aggregate(epsilons);

        for (Double confidence : confidences) {
            // The list is reused for each confidence, so the previous confidence's values must be
            // removed first.
            distances.clear();
            for (ICPRegression model : getModels()) {
                // Stays 1 when no score passes the test below.
                double distance = 1;
                for (int i = 0; i < model.getNonconfScores().size(); i++) {
                    double alpha = model.getNonconfScores().get(i);
                    // The scan stops at the first score i where |alpha * e_hat| exceeds the
                    // confidence, giving distance i/size. For example, with 4 scores where the
                    // first match is at i = 1, the distance is 0.25.
                    if (Math.abs(alpha * e_hat) > confidence) {
                        distance = 1.0 * i / model.getNonconfScores().size();
                        break;
                    }
                }
                distances.add(distance);
            }
            double distance = DatasetSplit.aggregate(distances);
            ACPRegressionResult r = new ACPRegressionResult(y_hat, confidence, DatasetSplit.createInterval(y_hat, confidence), distance, models.get(0).getMinLabel(), models.get(0).getMaxLabel(), e_hat);
            results.add(r);
        }
        return results;
    }

    /**
     * Checks the license before anything else, then asks each model for all confidences in one
     * call. It keeps each model's y_hat and e_hat plus a confidence-to-distance map, and builds
     * one result per requested confidence from the aggregated values.
     */
    @Override
    public List<ACPRegressionResult> predict(ISparseFeature[] x, List<Double> confidences) throws IllegalAccessException {

        if(!LicenseChecker.canPredict()){
            throw new IllegalAccessException("User not authorized");
        }

        if(models == null || models.size() <= 0){
            throw new RuntimeException("No models available to predict on");
        }

        List<ACPRegressionResult> results = new ArrayList<ACPRegressionResult>();
        List<Double> predictions = new ArrayList<Double>();
        List<Double> epsilons = new ArrayList<Double>();
        List<Map<Double, Double>> confidenceDistanceMapList = new ArrayList<Map<java.lang.Double,java.lang.Double>>();

        //Iterate over models and collect predictions
        for (ICPRegression model : getModels()) {
            List<ICPRegressionResult> result = model.predict(x, confidences);
            logger.trace(result.toString());
            // Reads the point prediction from the model's first result, so each model must return
            // at least one result.
            predictions.add(result.get(0).getY_hat());
            epsilons.add(result.get(0).getE_hat());

            // Keyed by the confidence each ICP result reports, so the lookup below matches
            // requested confidences by exact Double value.
            Map<Double, Double> confidenceDistanceMap = new HashMap<Double, Double>();
            for (ICPRegressionResult icpRegResult : result) {
                confidenceDistanceMap.put(icpRegResult.getConfidence(), icpRegResult.getDistance());
            }
            confidenceDistanceMapList.add(confidenceDistanceMap);
        }

        //Aggregating
        double y_hat = DatasetSplit.aggregate(predictions);
        double e_hat = DatasetSplit.aggregate(epsilons);
        for (int i = 0; i < confidences.size(); i++) {
            double confidence = confidences.get(i);
            List<Double> individualDistances = new ArrayList<Double>();
            // Gathers one distance per model for this confidence before combining them.
            for (int j = 0; j < confidenceDistanceMapList.size(); j++) {
                individualDistances.add(confidenceDistanceMapList.get(j).get(confidence));
            }
            double finalDistance = DatasetSplit.aggregate(individualDistances);
            // Keeps the aggregated distance non-negative before it is used to build the interval
            // around y_hat.
            finalDistance = Math.abs(finalDistance);
            ACPRegressionResult r = new ACPRegressionResult(y_hat, finalDistance, DatasetSplit.createInterval(y_hat, finalDistance), confidence, models.get(0).getMinLabel(), models.get(0).getMaxLabel(), e_hat);
            results.add(r);
        }

        return results;
    }

    /**
     * Sets the strategy before training so that the training log names it. One model is trained
     * per fold of a k-fold split.
     */
    @Override
    public void trainCCP(Problem trainingProblem, int nrOfFolds) throws IllegalAccessException {
        if(nrOfFolds <= 0){
            throw new IllegalAccessException("nrFolds must be at least 1 when training CCP-models");
        }
        strategy = IACPModel.ACP_STRATEGY.CCP;
        Iterator<DatasetSplit> datasetIterator = com.rennevik.modeling.icp.DataSplitter.kFoldSplits(trainingProblem, nrOfFolds, false, seedGenerator);
        trainModels(datasetIterator, nrOfFolds);
    }

    /**
     * Trains numberOfModels models, each on its own random split with the given splitRatio.
     */
    @Override
    public void trainACP(Problem trainingProblem, double splitRatio, int numberOfModels) throws IllegalAccessException {
        if(numberOfModels <= 0){
            throw new IllegalAccessException("nrModels must be at least 1 when training ACP-models");
        }
        strategy = IACPModel.ACP_STRATEGY.ACP;
        Iterator<DatasetSplit> datasetIterator = com.rennevik.modeling.icp.DataSplitter.randomSplits(trainingProblem, splitRatio, numberOfModels, false, seedGenerator);
        trainModels(datasetIterator, numberOfModels);
    }

    /**
     * numModels is used only in log messages. The number of models actually trained equals the
     * number of splits the iterator yields. The previous model list is discarded before training
     * starts.
     */
    private void trainModels(Iterator<DatasetSplit> datasetIterator, int numModels) throws IllegalAccessException {
        if (!LicenseChecker.canTrain()) {
            throw new IllegalAccessException("User not authorized to train models");
        }
        models = new ArrayList<ICPRegression>();
        int modelNo = 1;
        if (logTrainingInfo) {
            logger.info("Training " + ((strategy == IACPModel.ACP_STRATEGY.ACP) ? "Aggregated": "Cross") + " Conformal Predictor with " + numModels + " models");
        } else {
            logger.debug("Training " + ((strategy == IACPModel.ACP_STRATEGY.ACP) ? "Aggregated": "Cross") + " Conformal Predictor with " + numModels + " models");
        }
        while (datasetIterator.hasNext()) {
            // Each split gets its own copy of the template, so the trained models share no
            // training state.
            ICPRegression model = icp.copyUntrained();
            DatasetSplit dataSet = datasetIterator.next();
            model.train(dataSet);

            //Delete references to allow GC
            dataSet.clear();
            models.add(model);

            if (logTrainingInfo) {
                logger.info(" - Trained model " + modelNo + "/" + numModels);
            } else {
                logger.debug(" - Trained model " + modelNo + "/" + numModels);
            }
            modelNo += 1;
        }

        // Copies the first model's observation count to the template. This requires that the
        // iterator produced at least one split.
        icp.setNumObservations(models.get(0).getNumObservations());
    }

    /**
     * Splits the data into nrOfFolds folds. For each fold, it trains a nested ACP on the fold's
     * training part, then predicts each test row at the single given confidence. Validity is 1 -
     * errors/rows, so 20 test rows with 3 misses give 0.85. RMSE is sqrt(squared error / rows),
     * and the fold values are aggregated at the end.
     */
    @Override
    public CVResult crossValidate(Problem trainingProblem,
                                  int nrOfFolds, int nrOfModels, double splitRatio, double confidence) throws IllegalAccessException {
        if(nrOfFolds < 2){
            throw new IllegalAccessException("cvFolds must be at least 2");
        }

        logger.debug("Starting crossValidate..");
        Iterator<DatasetSplit> iterator = com.rennevik.modeling.icp.DataSplitter.kFoldSplits(trainingProblem, nrOfFolds, false, seedGenerator);

        List<Double> efficiencies = new ArrayList<Double>();
        List<Double> validities = new ArrayList<Double>();
        List<Double> rmses = new ArrayList<Double>();
        int fold = 1;
        while (iterator.hasNext()) {
            DatasetSplit dataSet = iterator.next();

            //Construct Problem from DataSet
            Problem localProblem = new Problem();
            // Turns the fold's training part into a Problem so the nested ACP can make its own
            // random splits from it.
            localProblem.setDataset(dataSet.getDataset());
            localProblem.setY(dataSet.getY());

            //Create ACP using the same ICP-base
            ACPRegressionImpl acp = new ACPRegressionImpl(icp);
            // The nested ACP shares this instance's template object. Its trainModels call
            // therefore also updates this template's observation count. Logging is turned off so
            // that the per-fold training messages go to debug.
            acp.seedGenerator = seedGenerator;
            acp.logTrainingInfo = false;
            //Train models
            acp.trainACP(localProblem, splitRatio, nrOfModels);

            List<Double> validationEfficiencies = new ArrayList<Double>();
            double se = 0;
            int errs = 0;
            for (int i = 0; i < dataSet.getTestDataset().size(); i++) {
                ISparseFeature[] testRow = dataSet.getTestDataset().get(i);
                Double label = dataSet.getTestY().get(i);
                // Despite its name, this value is the confidence level passed to predict.
                double alpha = confidence;

                //Predict this instance
                List<Double> alphas = new ArrayList<Double>();
                alphas.add(alpha);
                ICPRegressionResult result = acp.predict(testRow, alphas).get(0);

                double predY = result.getY_hat();
                //Check if in interval
                Pair<Double, Double> interval = result.getInterval();
                // An interval with a NaN bound counts as an error and gets the width
                // Double.MAX_VALUE. Its squared error is still added before the loop moves on.
                if (Double.isNaN(interval.getValue0()) || Double.isNaN(interval.getValue1())) {
                    errs++; //Undefined intervals are counted as errors
                    validationEfficiencies.add(Double.MAX_VALUE);

                    se += (predY - label) * (predY - label);
                    continue;
                }
                if (label < result.getInterval().getValue0() || label > result.getInterval().getValue1()) {
                    errs += 1;
                }
                // Interval width is used as the efficiency measure; smaller widths mean tighter
                // intervals.
                validationEfficiencies.add(Math.abs(result.getInterval().getValue0() - result.getInterval().getValue1()));
                se += (predY - label) * (predY - label);
            }

            double errorRate = (double) errs/dataSet.getTestDataset().size();
            validities.add(1 - errorRate);
            double efficiency = DatasetSplit.aggregate(validationEfficiencies);
            efficiencies.add(efficiency);

            double rmse = Math.sqrt(se / dataSet.getTestDataset().size());
            rmses.add(rmse);
            logger.debug("CV stats for fold " + fold + "/" + nrOfFolds + "; RMSE: " + rmse + "; efficiency: " + efficiency + "; errorRate: " + errorRate);

            dataSet.clear();

            fold++;
        }

        // Combines the per-fold validity, width and RMSE lists with the same aggregate used for
        // predictions.
        double meanValidity = DatasetSplit.aggregate(validities);
        double meanEfficiency = DatasetSplit.aggregate(efficiencies);
        double meanRmse = DatasetSplit.aggregate(rmses);

        logger.debug("Total CV stats ; RMSE: " + meanRmse + "; efficiencyMedian: " + meanEfficiency + "; validityMedian: " + meanValidity);

        return new CVResult(meanValidity, meanEfficiency, meanRmse);
    }

    @Override
    public ACP_STRATEGY getStrategy() {
        return strategy;
    }

    /**
     * Only takes effect while no strategy is set. The training methods bypass this and assign the
     * field directly.
     */
    @Override
    public void setStrategy(ACP_STRATEGY strategy){
        if(this.strategy == null) {
            this.strategy = strategy;
        }
    }

    /**
     * Starts from the template's properties and adds the model count. A modelingType code is added
     * only when models exist: 2 for ACP, 4 for CCP. If models exist but no strategy is set, it
     * throws.
     */
    @Override
    public JSONObject getProperties() throws IllegalAccessException {
        JSONObject properties = icp.getProperties();
        if (models == null || models.isEmpty()) {
            properties.put("nrModels", 0);
        } else {
            properties.put("nrModels", models.size());
            if (strategy == ACP_STRATEGY.ACP) {
                properties.put("modelingType", 2);
            } else if(strategy == ACP_STRATEGY.CCP) {
                properties.put("modelingType", 4);
            } else {
                throw new IllegalAccessException("No strategy set for ACPRegression");
            }
        }

        return properties;
    }

    @Override
    public boolean isTrained() {
        if(models == null || models.isEmpty()){
            return false;
        }
        return true;
    }

    /**
     * Works like loadModelFiles, but reads each model through fromJarFile from the DataSource,
     * using entries modelFileName.1 up to modelFileName.N.
     */
    @Override
    public void loadModel(DataSource source, int numberOfModels, String modelFileName, IEncryptionSpec spec) throws IOException, IllegalAccessException, IllegalArgumentException{
        models = new ArrayList<ICPRegression>();
        logger.info("Loading model from file..");
        for(int i = 1; i <= numberOfModels; i++) {
            ICPRegression model = icp.copyUntrained();
            model.fromJarFile(source, modelFileName + "." + i, spec);
            logger.info(" - Loaded model " + i + "/" + numberOfModels);
            models.add(model);
        }

        if(numberOfModels > 0 && models.get(0).getNonconfMeasure() == null){
            logger.info("The model was trained using a custom nonconformity-measure, please set the nonconformity-measure again");
        }
    }

    @Override
    public void setLogTrainingInfo(boolean status) {
        this.logTrainingInfo = status;
    }

    @Override
    public int getNumObservations() {
        return icp.getNumObservations();
    }

    /**
     * Updates the template and each model, so models must not be null when this is called.
     */
    @Override
    public void setNumObservations(int numObservations) {
        icp.setNumObservations(numObservations);
        for (ICPRegression model : models) {
            model.setNumObservations(numObservations);
        }
    }

    /**
     * Returns the template, not any trained member.
     */
    @Override
    public IICPModel getICPImplementation() {
        return icp;
    }

}

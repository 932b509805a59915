package com.rennevik.modeling.ml.cp.acp;

import com.rennevik.util.Statistics;
import com.rennevik.modeling.DefaultSeeds;
import com.rennevik.modeling.SeedGenerator;
import com.rennevik.modeling.commons.auth.InvalidLicenseException;
import com.rennevik.modeling.commons.auth.LicenseChecker;
import com.rennevik.modeling.data.Problem;
import com.rennevik.modeling.data.SparseFeature;
import com.rennevik.modeling.data.SparseFeatureImpl;
import com.rennevik.modeling.encryption.EncryptionSpecification;
import com.rennevik.modeling.io.DataSource;
import com.rennevik.modeling.ml.CVResult;
import com.rennevik.modeling.ml.GradientResult;
import com.rennevik.modeling.ml.splits.CalibrationSplitter;
import com.rennevik.modeling.ml.splits.DataSplit;
import com.rennevik.modeling.ml.splits.FoldIterator;
import com.rennevik.modeling.ml.base.Learner;
import com.rennevik.modeling.ml.cp.CPRegressionResult;
import com.rennevik.modeling.ml.cp.icp.ICPModel;
import com.rennevik.modeling.ml.cp.icp.ICPRegressionModelBase;
import com.rennevik.modeling.ml.cp.icp.ICPSVMModel;
import com.rennevik.modeling.ml.cp.icp.SvmParameterUtils;
import com.rennevik.modeling.ml.cp.nonconf.NonconfMeasureRegression;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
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
 * An implementation of the Aggregated Conformal Predictor for Regression.
 * This implementation currently supports two different strategies for
 * training the ACP:
 * <br>
 * CCP: Cross-Conformal Predictor, with a given number of folds
 * <br>
 * ACP: Aggregated Conformal Predictor with a given number of models and
 * equally sized calibration-ratio's.
 * <br>
 */
public class ACPRegressionImpl implements ACPRegression {

	private static final Logger LOG = LoggerFactory.getLogger(ACPRegressionImpl.class);
	private List<ICPRegressionModelBase> models;
	private ICPRegressionModelBase icpModel;
	private ACPModel.ACP_STRATEGY strategy = null;
	private double calibrationRatio;
	private int nrModels,nrFolds;
	private SeedGenerator seedGenerator = DefaultSeeds.getSeedGenerator();
	private boolean logTrainingInfo = true;

	/**
	 * Creates an ACP with a given underlying
	 * ICP-implementation, and the CCP-Strategy
	 * @param icpImplementation The underlying
	 * ICP model
	 * @param nrFolds The number of folds in the problem
	 * @return An ACP
	 */
	public static ACPRegressionImpl createCCP(
			ICPRegressionModelBase icpImplementation, int nrFolds) {

		// CCP needs at least two folds so that each model has data left for calibration and
		// training.
		if(nrFolds<2)
			throw new IllegalArgumentException("Parameter nrFolds must be greater or equal to 2");

		ACPRegressionImpl regression = new ACPRegressionImpl(
				icpImplementation);
		regression.strategy = ACPModel.ACP_STRATEGY.CCP;
		regression.nrFolds = nrFolds;

		return regression;
	}

	/**
	 * Creates an ACP with a given underlying
	 * ICP-implementation, and the ACP-strategy
	 * @param icpImplementation The underlying
	 * ICP model
	 * @param nrModels The number of aggregated
	 * models to create
	 * @param calibrationRatio The size of the calibration
	 * ratio for all the underlying models (same across all of them)
	 * @return An ACP
	 */
	public static ACPRegressionImpl createACP(
			ICPRegressionModelBase icpImplementation, int nrModels, double calibrationRatio) {
		// An ACP must have at least one model.
		if(nrModels<=0)
				throw new IllegalArgumentException("Parameter nrModels must be greater or equal to 1");

		// Both 0 and 1 are excluded, so neither the calibration part nor the training part can be
		// empty.
		if(calibrationRatio<=0 || calibrationRatio>= 1)
			throw new IllegalArgumentException("Parameter calibrationRatio must be in the range (0,1)");

		ACPRegressionImpl regression = new ACPRegressionImpl(
				icpImplementation);
		regression.strategy = ACPModel.ACP_STRATEGY.ACP;
		regression.nrModels = nrModels;
		regression.calibrationRatio = calibrationRatio;

		return regression;
	}

	/**
	 * The copy shares the seed generator instance, gets a copied ICP template, and has no trained
	 * models. logTrainingInfo returns to its default of true.
	 */
	public ACPRegressionImpl copy() {
		ACPRegressionImpl newRegression = new ACPRegressionImpl(this.icpModel.copy());
		newRegression.calibrationRatio = this.calibrationRatio;
		newRegression.nrFolds = this.nrFolds;
		newRegression.nrModels = this.nrModels;
		newRegression.seedGenerator = this.seedGenerator;
		newRegression.strategy = this.strategy;
		return newRegression;
	}

	/**
	 * Creates an Aggregated Conformal Predictor for Regression
	 * wrapping the given ICP, which is copied for every model
	 * that is trained or loaded.
	 *
	 * @param icpImplementation The underlying ICP model
	 */
	public ACPRegressionImpl(ICPRegressionModelBase icpImplementation){
		this.icpModel = icpImplementation;
	}

	@Override
	public void setNonconfMeasure(NonconfMeasureRegression nonconformityMeasure) {
		icpModel.setNonconfMeasure(nonconformityMeasure);
		// This keeps the template and every trained model on the same measure, so models copied
		// later match those already trained.
		if (models!=null && !models.isEmpty()){
			// also set them for the trained models, if trained
			for (ICPRegressionModelBase m : models)
				m.setNonconfMeasure(nonconformityMeasure);
		}
	}

	@Override
	public NonconfMeasureRegression getNonconfMeasure() {
		return icpModel.getNonconfMeasure();
	}

	@Override
	public boolean isTrained(){
		if (models == null || models.isEmpty())
			return false;
		return true;
	}

	@Override
	public void setLogTrainingInfo(boolean log) {
		this.logTrainingInfo = log;
	}

	@Override
	public int getNumObservations() {
		return icpModel.getNumObservations();
	}

	@Override
	public void setNumObservations(int numObservations) {
		icpModel.setNumObservations(numObservations);
		if (models == null)
			return;
		for (ICPRegressionModelBase m : models)
			m.setNumObservations(numObservations);
	}

	@Override
	public final SeedGenerator getSeedGenerator() {
		return seedGenerator;
	}

	@Override
	public void setSeedGenerator(SeedGenerator seedGenerator) {
		// Explicitly check for null, as the default value isn't null
		// i.e. we don't want to overwrite an existing value with null
		if (seedGenerator != null)
			this.seedGenerator = seedGenerator;
	}

	@Override
	public List<ICPRegressionModelBase> getModels() {
		return models;
	}

	@Override
	public void setModels(List<ICPRegressionModelBase> models) {
		this.models = models;
	}

	@Override
	public ACPModel.ACP_STRATEGY getStrategy() {
		return strategy;
	}

	@Override
	public void setStrategy(ACPModel.ACP_STRATEGY strategy) {
		// The strategy can be set only while it is still null. Instances made by createACP or
		// createCCP already have one, so this call has no effect on them.
		if (this.strategy == null)
			this.strategy = strategy;
	}

	/**
	 * Saves a number of models to the file system, having the same base-path and filename,
	 * ending with the extension .index where index starts from 1 and increases by 1. Optionally compresses
	 * the models.
	 * @param outputPath The base output path (e.g. /home/models/myModel)
	 * @param compress Whether or not to compress the model files
	 * @throws IOException
	 * @throws IllegalAccessException
	 */
	@Override
	public void writeModelFiles(File outputPath, boolean compress) throws IOException, IllegalAccessException, InvalidLicenseException {
		if (models == null || models.isEmpty())
			throw new IllegalAccessException("No models trained");

		// write compressed or not
		if (compress){
			for (ICPRegressionModelBase m : models)
				m.saveCompressed(outputPath.getAbsolutePath() + "." + (models.indexOf(m) + 1));
		} else {
			for (ICPRegressionModelBase m : models)
				m.save(outputPath.getAbsolutePath() + "." + (models.indexOf(m) + 1));
		}
	}

	/**
	 * Saves a number of models to the file system, having the same base-path and filename,
	 * ending with the extension .index where index starts from 1 and increases by 1. Encrypts
	 * the models before storing them.
	 * @param outputPath The base output path (e.g. /home/models/myModel)
	 * @param spec The EncryptionSpecification
	 * @throws IOException
	 * @throws IllegalAccessException
	 * @throws InvalidKeyException
	 */
	@Override
	public void writeModelFilesEncrypted(File outputPath, EncryptionSpecification spec) throws IOException, IllegalAccessException, InvalidKeyException, InvalidLicenseException {
		if (models == null || models.isEmpty())
			throw new IllegalAccessException("No models trained");

		// write encrypted
		for (int i=0; i<models.size(); i++) {
			// Files are numbered from 1, the same scheme loadModelFiles expects.
			models.get(i).saveEncrypted(outputPath.getAbsolutePath() + "." + (i + 1), spec);
			LOG.debug("written ICP " + (i+1) + "/" + models.size());
		}

	}

	@Override
	public void loadModelFiles(File inputPath, int nrModels, EncryptionSpecification spec) throws IOException, InvalidKeyException {
		models = new ArrayList<>();
		// Suffixes run from 1 to nrModels inclusive, matching what writeModelFiles and
		// writeModelFilesEncrypted produce. With nrModels of 0 the list stays empty, so
		// isTrained() returns false.
		for (int i=1; i<= nrModels; i++){
			ICPRegressionModelBase loadedModel = icpModel.copy();
			loadedModel.fromFiles(inputPath.getAbsolutePath()+"."+i, spec);
			LOG.info("Loaded model "+i+"/"+nrModels);
			models.add(loadedModel);
		}
		// The nrModels > 0 guard keeps get(0) off an empty list. Only the first loaded model is
		// checked for a missing nonconformity measure.
		if (nrModels > 0 && models.get(0).getNonconfMeasure() == null){
			LOG.info("The model was trained using a custom nonconformity-measure, please set the nonconformity-measure again");
		}
	}

	/**
	 * Loads the models from given datasource onto a List models for further processing.
	 * The models will be copies of the ICP instance who invoked the method.
	 *
	 * @param dataSource The DataSource
	 * @param nrModels The number of models
	 * @param name The name of the models
	 * @throws IOException
	 */
	@Override
	public void loadModel(DataSource dataSource, int nrModels, String name, EncryptionSpecification encryptionSpecification) throws IOException, InvalidKeyException {
		models = new ArrayList<>();
		LOG.info("Loading model from file..");
		for (int i=1; i<=nrModels; i++){
			ICPRegressionModelBase loadedModel = icpModel.copy();
			loadedModel.fromDataSource(dataSource,name+"."+i, encryptionSpecification);

			LOG.info(" - Loaded model "+i+"/"+nrModels);
			models.add(loadedModel);
		}
		if (nrModels > 0 && models.get(0).getNonconfMeasure() == null){
			LOG.info("The model was trained using a custom nonconformity-measure, please set the nonconformity-measure again");
		}
	}

	/**
	 * Calculates the sensitivity analysis for the set of features given
	 * @param features The features to calculate sensitivity for
	 * @return the sensitivity analysis alongside with the true prediction
	 * @throws IllegalAccessException
	 */
	@Override
	public GradientResult calculateGradient(List<SparseFeature> features) throws IllegalAccessException {
		if (models==null || models.isEmpty())
			throw new IllegalAccessException("No models loaded/trained yet");

		List<GradientResult> gradients = new ArrayList<>();
		List<Double> y_hats = new ArrayList<>();

		for (ICPRegressionModelBase model : getModels()){

			// Each model's gradient also carries its own prediction, and these predictions are
			// aggregated alongside the gradients.
			GradientResult gr = model.calculateGradient(features);
			gradients.add(gr);
			y_hats.add(gr.getY_hat());

		}

		// returns the median of the gradients
		return aggregateGradients(gradients,y_hats);
	}

	/**
	 * Aggregates the gradients into a new, aggregated gradient
	 * @param gradients The gradients of each model
	 * @param y_hats The predicted values of each model
	 * @return The median gradient and median prediction
	 */
	private static GradientResult aggregateGradients(List<GradientResult> gradients, List<Double> y_hats){

		// Every model's gradient is assumed to list the same features in the same order as the
		// first model's. The feature indices are taken from the first gradient.
		int nrFeatures = gradients.get(0).getGradient().size();
		List<SparseFeature> grad = new ArrayList<>(nrFeatures);

		for (int i=0; i<nrFeatures; i++){
			List<Double> featureStat = new ArrayList<>();

			for (GradientResult gr : gradients){
				featureStat.add(gr.getGradient().get(i).getValue());
			}

			// The per-feature value is the median across models. For example, 0.1, 0.5 and 0.2
			// give 0.2.
			double mean = Statistics.median(featureStat);
			grad.add(i, new SparseFeatureImpl(gradients.get(0).getGradient().get(i).getIndex(),mean));
		}

		// The prediction is the median of the per-model predictions, just as in predict.
		double mean_y_hat = Statistics.median(y_hats);

		return new GradientResult(grad, mean_y_hat);
	}

	@Override
	public List<CPRegressionResult> predictDistances(List<SparseFeature> features, List<Double> epsilons) throws IllegalAccessException, InvalidLicenseException {
		if (models == null || models.size() <= 0)
			throw new IllegalAccessException("No models available to predict on");

		List<CPRegressionResult> results = new ArrayList<>();
		List<Double> y_hats = new ArrayList<>();
		List<Double> alphas = new ArrayList<>();

		for (ICPRegressionModelBase model : getModels()){
			// get one prediction from each model
			CPRegressionResult result = model.predict(features);
			y_hats.add(result.getY_hat());
			alphas.add(result.getE_hat());
		}

		double mean_y_hat = Statistics.median(y_hats);
		double mean_e_hat = Statistics.median(alphas);

		// create results for an arbitrary number of confidence levels
		for (Double confidence : epsilons){

			List<Double> confidences = new ArrayList<>();
			for (ICPRegressionModelBase model : getModels()){
				// calc p-values (like in the ICP)
				double p_value = 1.0;
				for (int i=0; i<model.getAlphas().size(); i++){
					double cal_e_hat = model.getAlphas().get(i);
					// The p-value is the position of the first calibration alpha whose product
					// with the median e_hat exceeds the level, divided by the number of alphas.
					// For example, with 10 alphas where the first hit is at index 3, p = 0.3. If
					// no alpha exceeds the level, p stays 1.0.
					if (Math.abs(cal_e_hat * mean_e_hat) > confidence){
						// this is our p-value (existing prediction is more nonconforming)
						p_value = 1.0 * i / model.getAlphas().size();
						break;
					}
				}
				confidences.add(p_value);
			}

			double p_value = Statistics.median(confidences);

			// Build the interval
			Pair<Double, Double> interval = Statistics.predictionInterval(mean_y_hat, confidence);

			// The target range is taken from the first model only.
			results.add(new CPRegressionResult(mean_y_hat,confidence,interval,p_value, models.get(0).getMinTarget(),models.get(0).getMaxTarget(),mean_e_hat));
		}

		return results;
	}

	/**
	 * Predicts the test sample with every ICP model and aggregates the
	 * predicted values and the distances at each confidence level using
	 * the median across the models.
	 */
	@Override
	public List<CPRegressionResult> predict(List<SparseFeature> features, List<Double> epsilons) throws InvalidLicenseException, IllegalAccessException {
		// The license is checked before the model check, so an invalid license fails even when no
		// models are loaded.
		LicenseChecker.check();
		if (models == null || models.size() <= 0)
			throw new IllegalAccessException("No models available to predict on");

		List<CPRegressionResult> results = new ArrayList<>();
		List<Double> y_hats = new ArrayList<>();
		List<Double> alphas = new ArrayList<>();
		List<Map<Double,Double>> confidences = new ArrayList<>();

		for (ICPRegressionModelBase model : getModels()){
			// get one prediction from each model
			List<CPRegressionResult> result = model.predictAll(features,epsilons);
			LOG.trace(result.toString());
			y_hats.add(result.get(0).getY_hat());
			alphas.add(result.get(0).getE_hat());
			Map<Double,Double> conf_distr = new HashMap<>();
			// add distances to map
			for (CPRegressionResult res : result)
				conf_distr.put(res.getConfidence(),res.getDistance());
			confidences.add(conf_distr);
		}

		// The aggregate prediction is the median across models, not the mean. For example, y_hats
		// of 1.0, 4.0 and 2.0 give 2.0.
		double mean_y_hat = Statistics.median(y_hats);
		double mean_e_hat = Statistics.median(alphas);

		// create results for an arbitrary number of confidence levels
		for (int sig_t=0; sig_t<epsilons.size(); sig_t++){
			double confidence = epsilons.get(sig_t);
			List<Double> currentConf = new ArrayList<>();
			for (int m=0; m< confidences.size(); m++)
				currentConf.add(confidences.get(m).get(confidence));
			// The absolute value keeps the half-width non-negative before the interval is built
			// around the median prediction.
			double distance = Math.abs(Statistics.median(currentConf));
			Pair<Double, Double> interval = Statistics.predictionInterval(mean_y_hat, distance);

			results.add(new CPRegressionResult(mean_y_hat,distance,interval,confidence, models.get(0).getMinTarget(),models.get(0).getMaxTarget(),mean_e_hat));
		}

		return results;
	}

	/**
	 * Performs a Cross Validation on the dataset in given Problem.
	 * @param problem
	 * @param folds The number of folds
	 * @param aggregateModels The number of aggregate models to create
	 * @param calibrationRatio The calibration ratio for the models
	 * @param significance The significance level for the crossValidation
	 * @return The median validity, efficiency and RMSE over the folds
	 */
	@Override
	public final CVResult crossValidate(Problem problem, int folds, int aggregateModels, double calibrationRatio, double significance) throws IllegalAccessException, InvalidLicenseException {
		LicenseChecker.checkLicense();
		// Fewer than 2 folds is rejected, because FoldIterator needs at least a train and a test
		// part per fold.
		if (folds<2) throw new IllegalAccessException("cvFolds must be at least 2");

		LOG.debug("Starting crossValidate..");

		FoldIterator it = new FoldIterator(problem,folds,false, seedGenerator);
		List<Double> validity = new ArrayList<>();
		List<Double> efficiency = new ArrayList<>();
		List<Double> rmse = new ArrayList<>();
		int fold = 1;
		while (it.hasNext()){

			DataSplit split = it.next();

			Problem trainProblem = new Problem();
			trainProblem.getDataset().setRecords(split.getTrainingRecords());

			// train the model directly on this split
			ACPRegressionImpl model = ACPRegressionImpl.createACP(icpModel, aggregateModels, calibrationRatio);
			// Sharing this seed generator makes the calibration splits inside each fold follow the
			// same seeding as the fold split itself.
			model.seedGenerator = this.seedGenerator;
			// This turns per-model info logging down to debug, so a cross-validation does not log
			// every inner model at info level.
			model.logTrainingInfo = false;
			model.train(trainProblem);

			List<Double> efficiencies = new ArrayList<>();
			int errors = 0;
			double rmseCurr = 0;

			for (int i=0; i<split.getTestRecords().size(); i++){

				// get the prediction
				List<SparseFeature> features = split.getTestRecords().get(i).getFeatures();
				double target = split.getTestRecords().get(i).getLabel();

				List<Double> signs = new ArrayList<>(); signs.add(significance);
				CPRegressionResult result = model.predict(features,signs).get(0);
				double y_hat = result.getY_hat();

				// check intervals;
				if (Double.isNaN(result.getInterval().getValue0()) || Double.isNaN(result.getInterval().getValue1())) {
					errors++;
					efficiencies.add(Double.MAX_VALUE);
					rmseCurr += (y_hat-target) * (y_hat-target);
				} else {
					if (target < result.getInterval().getValue0() || target > result.getInterval().getValue1())
						errors++;

					efficiencies.add(Math.abs(result.getInterval().getValue0() - result.getInterval().getValue1()));

					rmseCurr += (y_hat - target) * (y_hat - target);
				}

			}
			// Validity is 1 minus the fold's error rate. For example, 3 errors in 20 test records
			// give 0.15, so validity is 0.85.
			double errorRate = 1.0*errors/split.getTestRecords().size();
			validity.add(1-errorRate);
			double efficiencyScore = Statistics.median(efficiencies);
			efficiency.add(efficiencyScore);
			// This is the RMSE over the fold. For example, a squared-error sum of 8.0 over 2
			// records gives sqrt(4.0) = 2.0.
			double rmseScore = Math.sqrt(rmseCurr/split.getTestRecords().size());
			rmse.add(rmseScore);
			LOG.debug("CV stats for fold "+(fold)+"/"+folds+"; RMSE: "+rmseScore + "; efficiency: "+efficiencyScore + "; errorRate: " + errorRate);
			split.release();
			fold++;
		}

		double medianValidity = Statistics.median(validity);
		double medianEfficiency = Statistics.median(efficiency);
		double medianRMSE = Statistics.median(rmse);

		LOG.debug("Total CV stats ; " +
				"RMSE: "+ medianRMSE + "; " +
				"efficiencyMedian: "+ medianEfficiency + "; " +
				"validityMedian: "+medianValidity);

		return new CVResult(medianValidity, medianEfficiency, medianRMSE);
	}

	/**
	 * Trains the current Aggregated/Cross Conformal Predictor model
	 * associated with this object. Will train either an
	 * Aggregated or Cross-Conformal depending on the strategy set.
	 * For Cross-Conformal, the strategy parameter must be <b>CCP</b>,
	 * For Aggregated, the strategy parameter must be <b>ACP</b>.
	 * <br>
	 * <br>
	 * First creates an iterator of training splits from the problem and then
	 * trains one ICP model per split, one after the other.
	 *
	 * @param problem
	 */
	@Override
	public final void train(Problem problem) throws IllegalArgumentException, InvalidLicenseException {
		// Train differently depending on strategy
		if (strategy == ACPModel.ACP_STRATEGY.ACP) {

			// These checks repeat the factory checks because setStrategy and mergeFrom can reach
			// training without going through createACP.
			if (nrModels <= 0)
				throw new IllegalArgumentException("nrModels must be at least 1 when training ACP-models");
			if (calibrationRatio <= 0 || calibrationRatio >= 1)
				throw new IllegalArgumentException("calibrationRatio must be in the range (0,1)");

			LOG.debug("Setting up Training splits");
			// Each of the nrModels splits draws its own calibration part of size calibrationRatio
			// from the whole problem, using the shared seed generator.
			CalibrationSplitter splitterIterator = new CalibrationSplitter(problem, calibrationRatio, nrModels, false, seedGenerator);
			LOG.debug("Starting to train ACP model");
			trainModels(splitterIterator, nrModels);
			LOG.debug("Finished training ACP model");
		} else if (strategy == ACPModel.ACP_STRATEGY.CCP) {

			if (nrFolds < 2)
				throw new IllegalArgumentException("nrFolds must be at least 2 when training CCP-models");

			LOG.debug("Setting up Training splits");
			// Each fold's held-out part serves as calibration for one model, giving exactly
			// nrFolds models.
			FoldIterator it = new FoldIterator(problem, nrFolds, false, seedGenerator);
			LOG.debug("Starting to train CCP model");
			trainModels(it, nrFolds);
			LOG.debug("Finished training CCP model");
		} else {
			throw new IllegalArgumentException("ACP Strategy not set!");
		}
	}

	/**
	 * Given the iterator of training splits and their number, train a number of ICP models
	 * @param splitIt
	 */
	private void trainModels(Iterator<DataSplit> splitIt, int nrSplits) throws InvalidLicenseException {
		LicenseChecker.checkLicense();
		models = new ArrayList<>();

		int i=1;

		if (logTrainingInfo)
			LOG.info("Training "+(strategy == ACPModel.ACP_STRATEGY.ACP ? "Aggregated" : "Cross")+" Conformal Predictor with " + nrSplits + " models");
		else
			LOG.debug("Training "+(strategy == ACPModel.ACP_STRATEGY.ACP ? "Aggregated" : "Cross")+" Conformal Predictor with " + nrSplits + " models");

		while (splitIt.hasNext()){
			// Each split trains a fresh copy of the template, so icpModel itself is never trained
			// and can be copied again for the next split or the next call.
			ICPRegressionModelBase copyICP = icpModel.copy();
			DataSplit split = splitIt.next();
			copyICP.train(split);
			// The split is released right after its model is trained, so it must not be used
			// afterwards.
			split.release();
			models.add(copyICP);
			if (logTrainingInfo)
				LOG.info(" - Trained model "+i+"/"+nrSplits);
			else
				LOG.debug(" - Trained model "+i+"/"+nrSplits);
			i++;
		}
		// This throws if the iterator yielded no splits. The template takes its observation count
		// from the first trained model, so getNumObservations() reflects training data.
		icpModel.setNumObservations(models.get(0).getNumObservations());
	}

	/**
	 * Get the properties of the underlying ICP, with the number of models
	 * and the modeling type added.
	 * @return The properties
	 */
	@Override
	public JSONObject getProperties() throws IllegalAccessException {

		JSONObject p = icpModel.getProperties();

		if (models == null || models.isEmpty()){
			// When untrained, only nrModels is set to 0 and no modelingType is written. When
			// trained, ACP maps to 2 and CCP to 4.
			p.put("nrModels",0);
		} else {
			p.put("nrModels",models.size());

			if (strategy == ACPModel.ACP_STRATEGY.ACP)
				p.put("modelingType", 2);
			else if (strategy == ACPModel.ACP_STRATEGY.CCP)
				p.put("modelingType", 4);
			else
				throw new IllegalAccessException("No strategy set for ACPRegression");
		}

		return p;
	}

	/**
	 * Checks if the model can merge with another model.
	 * @param other
	 */
	@Override
	public final boolean isCompatibleWith(Learner other){
		// Check for basic equality
		if (!(other instanceof ACPRegression))
			return false;

		return true;
	}

	/**
	 * Merges the current learner with another
	 * @param other
	 * @throws IllegalArgumentException
	 */
	@Override
	public final void mergeFrom(Learner other) throws IllegalArgumentException {
		// Check same instance
		if (other instanceof ACPRegression) {

			ACPRegression otherAcp = (ACPRegression) other;

			if (otherAcp == null){
				LOG.debug("Tried to merge in a null-reference in ACPRegression");
				throw new IllegalArgumentException("Cannot merge a null-reference");
			}
			LOG.debug("Trying to merge two ACPRegression objects");

			// If the models that we try to merge doesn't have their ICP set
			if (otherAcp.getICPImplementation() == null){
				LOG.debug("The other model had no ICP implementation set - fail merge");
				throw new IllegalArgumentException("The model to merge in did not have any ICPImplementation set");
			}
			// The current models already have built models
			else if (this.models != null && !this.models.isEmpty() && (otherAcp.getModels() == null || !otherAcp.isTrained())) {
				LOG.debug("Current model is already trained, whereas the other model is not - fail merge");
				throw new IllegalArgumentException("Current model is already trained, whereas the merging model is not");
			}
			// The current model is built, and the merging model is also built
			else if (this.models != null && !this.models.isEmpty()){
				// We try to merge the other model into ourselves
				if (!this.icpModel.getClass().equals(otherAcp.getICPImplementation().getClass())){
					LOG.debug("The ICP implementations are of different types");
					throw new IllegalArgumentException("The underlying ICP implementation is different");
				}
				// In both cases we have the same type of underlying class
				else {
					LOG.debug("The ACP models had the same underlying ICP implementation class");
					// Check using the SvmParameterUtils that the SVM settings are the same
					if (!SvmParameterUtils.sameParameters(this.icpModel, (ICPSVMModel) otherAcp.getICPImplementation())){
						LOG.debug("The underlying ICP implementations does not have the same SVM settings");
						throw new IllegalArgumentException("Underlying SVM settings did not match in the two models - cannot merge them");
					}
					// Otherwise, we can merge them
					if (!this.icpModel.getNonconfMeasure().getClass().equals(((ICPRegressionModelBase) otherAcp.getICPImplementation()).getNonconfMeasure().getClass())){
						LOG.debug("The nonconformity score was not the same!");
						throw new IllegalArgumentException("The models do not have the same nonconformity score");
					}
					// Merge the models into this model
					this.models.addAll(otherAcp.getModels());
					LOG.debug("Successfully merged the two models, added "+otherAcp.getModels().size()+" new ICP models");
				}
			}
			// Neither of the models have been trained
			else if (!otherAcp.isTrained()) {
				LOG.debug("None of the models are trained, trying to copy as much as possible");
				// Try to copy models etc.
				if (otherAcp.getICPImplementation() != null)
					this.icpModel = (ICPRegressionModelBase) otherAcp.getICPImplementation();

				if (otherAcp.getStrategy() != null)
					this.strategy = otherAcp.getStrategy();

				if (otherAcp.getSeedGenerator() != null)
					this.seedGenerator = otherAcp.getSeedGenerator();

				if (other instanceof ACPRegressionImpl){
					// A zero value means unset here, so only non-zero settings overwrite this
					// object's values.
					if (((ACPRegressionImpl) other).nrModels != 0)
						this.nrModels = ((ACPRegressionImpl) other).nrModels;
					if (((ACPRegressionImpl) other).nrFolds != 0)
						this.nrFolds = ((ACPRegressionImpl) other).nrFolds;
					if (((ACPRegressionImpl) other).calibrationRatio != 0.0)
						this.calibrationRatio = ((ACPRegressionImpl) other).calibrationRatio;
				}
			}

			// Current model is untrained, whereas the other model is already trained
			else {
				LOG.debug("The other model is already trained, whereas the current one is not, trying to copy as much as possible");
				// Then we can copy the other model's stuff to this
				this.icpModel = (ICPRegressionModelBase) otherAcp.getICPImplementation();
				// Only the list is new. The ICP models in it are the same instances the other ACP
				// holds.
				this.models = new ArrayList<>(otherAcp.getModels());
				this.strategy = otherAcp.getStrategy();
				this.seedGenerator = otherAcp.getSeedGenerator();
				LOG.debug("Copied "+this.models.size()+" ICP models");
			}
		} else {
			LOG.debug("Tried to merge a ACPRegression model with a "+other.getClass()+" model.");
			throw new IllegalArgumentException("Cannot merge model of type: " + other.getClass());
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	public ACPRegression cloneRegression() {
		return copy();
	}

	@Override
	public ICPModel getICPImplementation() {
		return icpModel;
	}
}

/*
 * Builds a set of ICP classifiers, one per split of a single dataset, and answers queries by
 * averaging their per-class p-values. The factory methods fix the strategy (ACP with calibration
 * splits, or CCP with folds) and its sizes. train then builds a split iterator, and trainModels
 * makes one fresh ICP per split from the template icpModel. The template keeps shared settings
 * (nonconformity measure, observation count, properties) while the models list keeps the trained
 * members, and most setters push a value to both. Saving and loading use numbered files prefix.1
 * to prefix.n, and crossValidate, mergeFrom and the copy methods build or combine instances from
 * the same template.
 */
package com.rennevik.modeling.ml.cp.acp;

import com.rennevik.modeling.SeedGenerator;
import com.rennevik.modeling.DefaultSeeds;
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
import com.rennevik.modeling.ml.splits.StratifiedCalibrationSplitter;
import com.rennevik.modeling.ml.splits.StratifiedFoldIterator;
import com.rennevik.modeling.ml.base.Learner;
import com.rennevik.modeling.ml.cp.icp.AbstractICPModel;
import com.rennevik.modeling.ml.cp.icp.ICPModel;
import com.rennevik.modeling.ml.cp.icp.ICPSVMModel;
import com.rennevik.modeling.ml.cp.icp.SvmParameterUtils;
import com.rennevik.modeling.ml.cp.nonconf.NonconfMeasureClassification;
import com.rennevik.util.Statistics;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Conformal predictor for <b>classification</b> problems that aggregates several
 * ICP models, either as an <i>Aggregated Conformal Predictor</i> (ACP) or as a
 * <i>Cross Conformal Predictor</i> (CCP).
 */
public class ACPClassifier implements ACPClassification {
	private final static Logger logger = LoggerFactory.getLogger(ACPClassifier.class);
	/**
	 * The trained ICP members. Null or empty means untrained, which isTrained, predict,
	 * calculateGradient and the writers all check before use.
	 */
	private List<AbstractICPModel> models;
	/**
	 * Null until a factory method, setStrategy or mergeFrom assigns it; train throws while it is
	 * still null.
	 */
	private ACP_STRATEGY strategy = null;
	/**
	 * Template ICP that is never trained itself; createNew on it yields each fresh member for
	 * training or loading, and it also carries the observation count and properties.
	 */
	private AbstractICPModel icpModel;
	/**
	 * Passed to every splitter so that the splits follow this generator; the setter ignores null,
	 * so the field is never set to null through it.
	 */
	private SeedGenerator seedGenerator = DefaultSeeds.createSeedGenerator();
	/**
	 * Default pair of class labels; only mergeFrom replaces it, and only when the other model has
	 * a different non-empty list.
	 */
	private List<String> labels = Arrays.asList("0.0", "1.0");
	private boolean useStratifiedSampling = false;
	/**
	 * Chooses info or debug level for training progress; crossValidate sets it to false while it
	 * trains its inner models and back to true afterwards.
	 */
	private boolean logTrainingInfo = true;
	// Only needed when building the models (not when loading)
	private int nrModels;
	/**
	 * Used only by the ACP strategy and must lie strictly between 0 and 1 when train runs.
	 */
	private double calibrationRatio;
	/**
	 * Used only by the CCP strategy; stays 0 unless a factory method or mergeFrom sets it, and
	 * train rejects values below 2.
	 */
	private int nrFolds;

	/**
	 * Creates a new instance, configured as a Cross Conformal Predictor.
	 * 
	 * @param icpModel The underlying ICP implementation.
	 * @param nrFolds  The number of folds (must be at least 2).
	 * @return A new {@link ACPClassifier} instance, configured as a Cross
	 *         Conformal Predictor.
	 */
	public static ACPClassifier createCrossConformal(AbstractICPModel icpModel, int nrFolds) {
		// Fewer than two folds cannot form a training part and a held-out part, so 0 and 1 are
		// rejected here and again in train.
		if (nrFolds < 2)
			throw new IllegalArgumentException("Parameter nrFolds must be greater or equal to 2");
		ACPClassifier ret = new ACPClassifier(icpModel);
		ret.strategy = ACP_STRATEGY.CCP;
		ret.nrFolds = nrFolds;
		return ret;
	}

	/**
	 * Creates a new instance, configured as an Aggregated Conformal Predictor.
	 * 
	 * @param icpModel         The underlying ICP implementation.
	 * @param nrModels         The number of models in the ACP.
	 * @param calibrationRatio The calibration ratio.
	 * @return A new {@link ACPClassifier} instance, configured as an Aggregated
	 *         Conformal Predictor.
	 */
	public static ACPClassifier createAggregated(AbstractICPModel icpModel, int nrModels, double calibrationRatio) {
		// Zero or negative counts would leave no model to average, so only counts from 1 upward
		// pass.
		if (nrModels <= 0)
			throw new IllegalArgumentException("Parameter nrModels must be greater or equal to 1");
		// Both bounds are exclusive: a ratio of 0.2 passes, while 0 or 1 would leave the
		// calibration or the training part empty.
		if (calibrationRatio <= 0 || calibrationRatio >= 1)
			throw new IllegalArgumentException("Parameter calibrationRatio must be in the range (0,1)");
		ACPClassifier ret = new ACPClassifier(icpModel);
		ret.strategy = ACP_STRATEGY.ACP;
		ret.nrModels = nrModels;
		ret.calibrationRatio = calibrationRatio;
		return ret;
	}

	/**
	 * Creates a copy of the instance.
	 * 
	 * @return A new copy of the instance.
	 */
	private ACPClassifier createCopy() {
		// The copy gets a new untrained template from createNew and no members, so it starts
		// untrained; the seed generator reference is shared, and stratification and logging fall
		// back to their defaults.
		ACPClassifier ret = new ACPClassifier(this.icpModel.createNew());
		ret.calibrationRatio = this.calibrationRatio;
		// Labels go into a new list so that changing the copy's labels leaves this instance's
		// labels alone.
		if (this.labels != null && !this.labels.isEmpty())
			ret.labels = new ArrayList<String>(this.labels);
		ret.nrFolds = this.nrFolds;
		ret.nrModels = this.nrModels;
		ret.seedGenerator = this.seedGenerator;
		ret.strategy = this.strategy;
		return ret;
	}

	/**
	 * Creates a new ACP model.
	 * 
	 * @param icpModel The type of ICPImplementation to be used.
	 */
	public ACPClassifier(AbstractICPModel icpModel) {
		this.icpModel = icpModel;
	}

	@Override
	public boolean getUseStratifiedSampling() {
		return this.useStratifiedSampling;
	}

	@Override
	public void setUseStratifiedSampling(boolean value) {
		this.useStratifiedSampling = value;
	}

	@Override
	public void setNonconfMeasure(NonconfMeasureClassification nc) {
		// A null measure is still passed on below; only the debug log needs a non-null value.
		if (nc != null)
			logger.debug("Setting new nonconformity-measure: " + nc.getInfo());
		icpModel.setNonconfMeasure(nc);
		// Loaded or trained members also get the measure, which is how a caller restores a custom
		// measure after loading (see the message in loadModelFiles).
		if (models != null && !models.isEmpty()) {
			for (AbstractICPModel model : models) {
				model.setNonconfMeasure(nc);
			}
		}
	}

	@Override
	public NonconfMeasureClassification getNonconfMeasure() {
		return icpModel.getNonconfMeasure();
	}

	@Override
	public int getNumClasses() {
		return icpModel.getNumClasses();
	}

	@Override
	public List<AbstractICPModel> getModels() {
		return models;
	}

	@Override
	public void setModels(List<AbstractICPModel> models) {
		this.models = models;
	}

	@Override
	public final SeedGenerator getSeedGenerator() {
		return seedGenerator;
	}

	@Override
	public void setSeedGenerator(SeedGenerator seedGenerator) {
		if (seedGenerator != null)
			this.seedGenerator = seedGenerator;
	}

	@Override
	public ACP_STRATEGY getStrategy() {
		return strategy;
	}

	@Override
	public void setStrategy(ACP_STRATEGY strategy) {
		// Only the first assignment counts, so instances made by a factory method keep their
		// strategy and this call has no effect on them.
		if (this.strategy == null)
			this.strategy = strategy;
	}

	@Override
	public List<String> getLabels() {
		return labels;
	}

	@Override
	public boolean isTrained() {
		if (models == null || models.isEmpty()) {
			return false;
		}
		return true;
	}

	@Override
	public void setLogTrainingInfo(boolean log) {
		logTrainingInfo = log;
	}

	@Override
	public int getNumObservations() {
		return icpModel.getNumObservations();
	}

	@Override
	public void setNumObservations(int value) {
		// The template is updated even when no members exist yet; members, when present, are all
		// set to the same value.
		icpModel.setNumObservations(value);
		if (models == null)
			return;
		for (AbstractICPModel model : models) {
			model.setNumObservations(value);
		}
	}

	@Override
	public void writeModelFiles(File pathPrefix, boolean compressed)
			throws IOException, InvalidLicenseException, IllegalAccessException {
		if (models == null || models.isEmpty())
			throw new IllegalAccessException("No models trained");
		// Each member goes to the absolute prefix path plus "." and its 1-based position: prefix
		// /tmp/m with three members writes /tmp/m.1, /tmp/m.2 and /tmp/m.3, the names
		// loadModelFiles reads back.
		if (compressed) {
			for (AbstractICPModel model : models) {
				model.saveCompressed(pathPrefix.getAbsolutePath() + "." + (models.indexOf(model) + 1));
			}
		} else {
			for (AbstractICPModel model : models) {
				model.save(pathPrefix.getAbsolutePath() + "." + (models.indexOf(model) + 1));
			}
		}
	}

	@Override
	public void writeModelFilesEncrypted(File pathPrefix, EncryptionSpecification encryptionSpecification)
			throws IOException, InvalidLicenseException, IllegalAccessException, InvalidKeyException {
		// Same naming as writeModelFiles, with the encryption specification passed to each
		// member's save.
		if (models == null || models.isEmpty())
			throw new IllegalAccessException("No models trained");
		for (AbstractICPModel model : models) {
			model.saveEncrypted(pathPrefix.getAbsolutePath() + "." + (models.indexOf(model) + 1),
					encryptionSpecification);
		}
	}

	@Override
	public void loadModelFiles(File pathPrefix, int nrModels, EncryptionSpecification encryptionSpecification)
			throws IOException, InvalidKeyException {
		// Any existing members are replaced. The caller must give the saved count, and a count of
		// 0 leaves an empty list, so isTrained stays false.
		models = new ArrayList<>();
		for (int i = 1; i <= nrModels; i++) {
			AbstractICPModel model = icpModel.createNew();
			model.fromFiles(pathPrefix.getAbsolutePath() + "." + i, encryptionSpecification);
			logger.info(" - Loaded model " + i + "/" + nrModels);
			models.add(model);
		}
		// Only the first member is checked; a null measure after loading means setNonconfMeasure
		// must be called before predicting.
		if (nrModels > 0 && models.get(0).getNonconfMeasure() == null)
			logger.info(
					"The model was trained using a custom nonconformity-measure, please set the nonconformity-measure again");
	}

	@Override
	public void loadModel(DataSource dataSource, int nrModels, String fileNamePrefix,
			EncryptionSpecification encryptionSpecification) throws IOException, InvalidKeyException {
		logger.info("Loading model from file..");
		models = new ArrayList<>();
		for (int i = 1; i <= nrModels; i++) {
			AbstractICPModel model = icpModel.createNew();
			// Same numbering as the file variant, but the name is the plain prefix resolved
			// through the data source.
			model.fromDataSource(dataSource, fileNamePrefix + "." + i, encryptionSpecification);
			logger.info(" - Loaded model " + i + "/" + nrModels);
			models.add(model);
		}
		if (nrModels > 0 && models.get(0).getNonconfMeasure() == null)
			logger.info(
					"The model was trained using a custom nonconformity-measure, please set the nonconformity-measure again");
	}

	@Override
	public GradientResult calculateGradient(List<SparseFeature> features) throws IllegalAccessException {
		// One gradient per member is averaged, and the predictions attached to the result come
		// from predict, which runs every member a second time.
		if (models != null && !models.isEmpty()) {
			List<GradientResult> gradients = new ArrayList<GradientResult>();
			for (AbstractICPModel model : this.getModels()) {
				gradients.add(model.calculateGradient(features));
			}
			return combineGradients(gradients, this.predict(features));
		} else
			throw new IllegalAccessException("No models loaded/trained yet");
	}

	/**
	 * Combine the gradients from several ACP models by averaging them.
	 * 
	 * @param gradients   The gradients from all models.
	 * @param predictions The predictions made for the input objects.
	 * @return A {@link GradientResult} object containing the combined gradient.
	 */
	private static GradientResult combineGradients(List<GradientResult> gradients, double[] predictions) {
		// The length and the feature index at each position are taken from the first gradient, so
		// all gradients must list the same features in the same order. Example: [(3,0.2),(7,-0.4)]
		// and [(3,0.4),(7,0.0)] combine to [(3,0.3),(7,-0.2)].
		int sizeOfGradient = gradients.get(0).getGradient().size();
		List<SparseFeature> combinedGradient = new ArrayList<>(sizeOfGradient);
		for (int i = 0; i < sizeOfGradient; i++) {
			List<Double> sameFeatureValues = new ArrayList<Double>();
			int index = gradients.get(0).getGradient().get(i).getIndex();
			for (GradientResult gradient : gradients) {
				sameFeatureValues.add(gradient.getGradient().get(i).getValue());
			}
			double avg = Statistics.mean(sameFeatureValues);
			combinedGradient.add(new SparseFeatureImpl(index, avg));
		}
		return new GradientResult(combinedGradient, predictions);
	}

	@Override
	public double[] predict(List<SparseFeature> instance) throws IllegalAccessException, InvalidLicenseException {
		// The licence check runs before the model check, so it applies even when no models are
		// loaded.
		LicenseChecker.validate();
		if (models == null || models.size() <= 0)
			throw new IllegalAccessException("No models available to predict on");
		List<Double> pvFor0Prediction = new ArrayList<>();
		List<Double> pvFor1Prediction = new ArrayList<>();
		for (AbstractICPModel model : this.getModels()) {
			// Get the P-values for both possible class-predictions
			double[] predictedPValues = model.predict(instance);
			logger.trace("ACP prediction: " + this.getModels().indexOf(model) + " classification P-values: ["
					+ predictedPValues[0] + ", " + predictedPValues[1] + "]");
			// Get the P-values for class "0.0"
			pvFor0Prediction.add(predictedPValues[0]);
			// Get the P-values for class "1.0"
			pvFor1Prediction.add(predictedPValues[1]);
		}
		// Calculate the mean P-value for both possible class-predictions
		double[] ret = new double[2];
		// Plain mean over members: member results [0.1,0.7] and [0.3,0.5] give [0.2,0.6].
		ret[0] = Statistics.mean(pvFor0Prediction);
		ret[1] = Statistics.mean(pvFor1Prediction);
		return ret;
	}

	@Override
	public final void train(Problem probabilityDataset) throws IllegalArgumentException, InvalidLicenseException {
		// The sizes are checked again because an instance made with the constructor plus
		// setStrategy, or filled through mergeFrom, can still hold 0 here; such an ACP instance
		// with nrModels 0 is rejected.
		if (strategy == ACP_STRATEGY.ACP) {
			if (nrModels <= 0)
				throw new IllegalArgumentException("nrModels must be at least 1 when training ACP-models");
			if (calibrationRatio <= 0 || calibrationRatio >= 1)
				throw new IllegalArgumentException("calibrationRatio must be in the range (0,1)");
			logger.debug("Setting up Training splits");
			Iterator<DataSplit> modelTrainings;
			try {
				// The stratification flag set through setUseStratifiedSampling picks the splitter;
				// both receive the same ratio, count and seed generator.
				if (useStratifiedSampling) {
					modelTrainings = new StratifiedCalibrationSplitter(probabilityDataset, calibrationRatio, nrModels,
							seedGenerator);
				} else {
					modelTrainings = new CalibrationSplitter(probabilityDataset, calibrationRatio, nrModels, true,
							seedGenerator);
				}
			} catch (IllegalAccessException e) {
				// Since we already check for invalid input above, this should not happen
				throw new IllegalArgumentException(e.getMessage());
			}
			logger.debug("Starting to train ACP model");
			trainModels(modelTrainings, nrModels);
			logger.debug("Finished training ACP model");
		} else if (strategy == ACP_STRATEGY.CCP) {
			// Same lower bound as createCrossConformal, repeated for instances whose strategy was
			// set another way.
			if (nrFolds < 2)
				throw new IllegalArgumentException("nrFolds must be at least 2 when training CCP-models");
			logger.debug("Setting up Training splits");
			Iterator<DataSplit> modelTrainings;
			try {
				if (useStratifiedSampling) {
					modelTrainings = new StratifiedFoldIterator(probabilityDataset, nrFolds, seedGenerator);
				} else {
					modelTrainings = new FoldIterator(probabilityDataset, nrFolds, true, seedGenerator);
				}
			} catch (IllegalAccessException e) {
				// Since we already check for invalid input above, this should not happen
				throw new IllegalArgumentException(e.getMessage());
			}
			logger.debug("Starting to train CCP model");
			trainModels(modelTrainings, nrFolds);
			logger.debug("Finished training CCP model");
		} else {
			// Reached when strategy is still null, since ACP and CCP are the only branches above.
			throw new IllegalArgumentException("ACP Strategy not set!");
		}
	}

	private void trainModels(Iterator<DataSplit> modelTrainings, int total) throws InvalidLicenseException {
		// The members list is replaced before the loop, so any earlier members are dropped as soon
		// as training starts.
		LicenseChecker.revalidate();
		models = new ArrayList<>();
		// 1-based counter, used only for the progress messages.
		int trained = 1;
		if (logTrainingInfo) {
			logger.info("Training " + (strategy == ACP_STRATEGY.ACP ? "Aggregated" : "Cross") + " Conformal Predictor"
					+ " with " + total + " models");
		} else {
			logger.debug("Training " + (strategy == ACP_STRATEGY.ACP ? "Aggregated" : "Cross") + " Conformal Predictor"
					+ " with " + total + " models");
		}
		while (modelTrainings.hasNext()) {
			AbstractICPModel model = icpModel.createNew();
			DataSplit split = modelTrainings.next();
			model.train(split);
			// Each split is released as soon as its model is trained, before the next split is
			// requested.
			split.release();
			models.add(model);

			if (logTrainingInfo) {
				logger.info(" - Trained model " + trained + "/" + total);
			} else {
				logger.debug(" - Trained model " + trained + "/" + total);
			}
			trained++;
		}
		// The template takes its observation count from the first member, so getNumObservations
		// reports trained data. If the iterator yielded no splits, get(0) throws
		// IndexOutOfBoundsException.
		icpModel.setNumObservations(models.get(0).getNumObservations());
	}

	@Override
	public final CVResult crossValidate(Problem dataset, int cvFolds, int aggregatedNrModels, double aggregatedCalRatio,
			double significance) throws IllegalAccessException, InvalidLicenseException {
		LicenseChecker.revalidate();
		if (cvFolds < 2)
			throw new IllegalAccessException("cvFolds must be at least 2");
		logger.debug("Starting crossValidate..");
		// Turned off so progress from the inner ACP models goes to debug; it is restored before
		// the result is built.
		logTrainingInfo = false;

		FoldIterator crossValIterator = new FoldIterator(dataset, cvFolds, false, seedGenerator);
		List<Double> accuracies = new ArrayList<>();
		List<Double> avgPredicted = new ArrayList<>();
		List<Double> avgCertainty = new ArrayList<>();
		List<Double> avgUncertainty = new ArrayList<>();
		List<Double> pvalues = new ArrayList<>();
		List<Double> pZero = new ArrayList<>();
		List<Double> pOne = new ArrayList<>();

		while (crossValIterator.hasNext()) {
			DataSplit fold = crossValIterator.next();
			Problem trainingSet = new Problem();
			// Each outer fold's training records go into a new Problem that is handed to the inner
			// model.
			trainingSet.getDataset().setRecords(fold.training());

			// The inner model is always an ACP built from this template with the given count and
			// ratio, whatever this instance's strategy; its stratification flag keeps the default
			// false.
			ACPClassifier model = createAggregated(icpModel, aggregatedNrModels, aggregatedCalRatio);
			model.seedGenerator = this.seedGenerator; // Use the same seeds both in CV-iterator and in the model
			model.logTrainingInfo = false;
			model.train(trainingSet);

			int errors = 0;
			int predictedBoth = 0;
			double sumCertainty = 0;
			double sumUncertainty = 0;
			for (int i = 0; i < fold.test().size(); i++) {
				List<SparseFeature> features = fold.test().get(i).getFeatures();
				int actual = (int) fold.test().get(i).getLabel();

				double[] pvs = model.predict(features);
				// A class counts as predicted when its p-value exceeds 1 - significance: with
				// significance 0.8 the threshold is 0.2, so p-values [0.15,0.6] include only class
				// 1.
				boolean included0 = pvs[0] > 1 - significance;
				boolean included1 = pvs[1] > 1 - significance;

				// The true class was not part of the prediction
				if (!included0 && actual == 0) {
					// The label is truncated to an int; errors are counted only for labels 0 and
					// 1, so any other label never counts as an error.
					errors++;
				} else if (!included1 && actual == 1) {
					errors++;
				}

				// Uncertainty is 1 minus the smaller p-value and certainty is the larger one, both
				// summed per example and averaged per fold below.
				sumUncertainty += 1 - Math.min(pvs[0], pvs[1]);
				sumCertainty += Math.max(pvs[0], pvs[1]);
				// For a class-0 example the p-value of class 1 is recorded, and for any other
				// label that of class 0, so these lists collect the p-values of the class not
				// given as the label.
				if (actual == 0) {
					pZero.add(pvs[1]);
					pvalues.add(pvs[1]);
				} else {
					pOne.add(pvs[0]);
					pvalues.add(pvs[0]);
				}
				// When both classes pass the threshold the prediction is ambiguous, and this
				// counts it.
				if (included0 == true && included1 == true) {
					predictedBoth++;
				}
			}
			// Per-fold rates use the test size as divisor: 3 errors in 50 test examples give
			// accuracy 0.94.
			accuracies.add(1 - ((double) errors) / fold.test().size());
			avgPredicted.add(((double) predictedBoth) / fold.test().size());
			avgCertainty.add(sumCertainty / fold.test().size());
			avgUncertainty.add(sumUncertainty / fold.test().size());
			fold.release();
		}

		// Accuracy and the both-classes rate are averaged over folds. The certainty and
		// uncertainty figures are standard deviations of the per-fold averages, and the p-value
		// figures are standard deviations over every recorded example.
		double avgAccuracy = Statistics.mean(accuracies);
		double avgAvgPredicted = Statistics.mean(avgPredicted);
		double avgUncertaintyStdDev = Statistics.stdDev(avgUncertainty);
		double avgCertaintyStdDev = Statistics.stdDev(avgCertainty);
		double pValueStdDev = Statistics.stdDev(pvalues);
		double pZeroStdDev = Statistics.stdDev(pZero);
		double pOneStdDev = Statistics.stdDev(pOne);

		logTrainingInfo = true;

		return new CVResult(avgAccuracy, avgAvgPredicted, avgUncertaintyStdDev, avgCertaintyStdDev, pValueStdDev,
				pZeroStdDev, pOneStdDev);
	}

	@Override
	public JSONObject getProperties() throws IllegalAccessException {
		// Starts from the template's properties. modelingType is 1 for ACP and 3 for CCP; a
		// trained instance without a strategy throws, while an untrained one always reports
		// nrModels 0.
		JSONObject ret = icpModel.getProperties();
		if (models != null && !models.isEmpty()) {
			ret.put("nrModels", models.size());
			if (strategy == ACP_STRATEGY.ACP)
				ret.put("modelingType", 1);
			else if (strategy == ACP_STRATEGY.CCP)
				ret.put("modelingType", 3);
			else
				throw new IllegalAccessException("No strategy set for ACPClassification");
		} else
			ret.put("nrModels", 0);
		return ret;
	}

	@Override
	public final boolean isCompatibleWith(Learner model) {
		// Only the interface is checked here; ICP class, SVM settings and nonconformity measure
		// are compared later in mergeFrom.
		if (model instanceof ACPClassification) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final void mergeFrom(Learner model) throws IllegalArgumentException {
		// Check instance of model
		if (!(model instanceof ACPClassification)) {
			logger.debug("Tried to merge a ACPClassification model with a " + model.getClass() + " model.");
			throw new IllegalArgumentException("Cannot merge model of type: " + model.getClass());
		}
		ACPClassification acpModel = (ACPClassification) model;
		if (acpModel == null) {
			logger.debug("Tried to merge in a null-reference in ACPClassification");
			throw new IllegalArgumentException("Cannot merge a null-reference");
		}
		logger.debug("Trying to merge two ACPClassification objects");
		// Copy labels, if the other model has non-default ones
		if (acpModel.getLabels() != null && !acpModel.getLabels().isEmpty()) {
			// Labels are taken only when they differ from the default pair, so a default list on
			// the other model never overwrites labels set earlier.
			if (!acpModel.getLabels().equals(Arrays.asList("0.0", "1.0"))) {
				this.labels = new ArrayList<>(acpModel.getLabels());
				logger.debug("Copied labels from the other object: " + this.labels);
			}
		}
		// The other model must have an ICP implementation set
		if (acpModel.getICPImplementation() == null) {
			logger.debug("The other model had no ICP implementation set - failing merge");
			throw new IllegalArgumentException("The model to merge in did not have any ICPImplementation set");
		}
		// Three outcomes follow: both trained leads to the checks and an append, only this one
		// trained throws, and this one untrained adopts the other's state and returns.
		if (models != null && !models.isEmpty()) {
			// If current model is trained and the one to merge in is not, fail merge
			if (acpModel.getModels() == null || !acpModel.isTrained()) {
				logger.debug("Current model is already trained, whereas the other model is not - ignoring it");
				throw new IllegalArgumentException("Current model is already trained, whereas the merging model is not");
			}
		} else {
			// Else check if the other model is trained
			if (acpModel.isTrained()) {
				logger.debug("The other model is already trained, whereas the current one is not, "
						+ "trying to copy as much as possible");
				// The other's template is adopted and its members are put in a new list; the
				// member objects themselves are the same instances in both models.
				this.icpModel = (AbstractICPModel) acpModel.getICPImplementation();
				this.models = new ArrayList<>(acpModel.getModels());
				this.strategy = acpModel.getStrategy();
				this.seedGenerator = acpModel.getSeedGenerator();
				logger.debug("Copied " + this.models.size() + " ICP models");
				return;
			} else {
				// None of the models are trained, try to copy as much as possible
				logger.debug("None of the models are trained, trying to copy as much as possible");
				if (acpModel.getICPImplementation() != null) {
					this.icpModel = (AbstractICPModel) acpModel.getICPImplementation();
				}
				if (acpModel.getStrategy() != null) {
					this.strategy = acpModel.getStrategy();
				}
				if (acpModel.getSeedGenerator() != null) {
					this.seedGenerator = acpModel.getSeedGenerator();
				}
				// Sizes can be read only from an ACPClassifier, and only nonzero values replace
				// this instance's, so unset values never overwrite set ones.
				if (acpModel instanceof ACPClassifier) {
					if (((ACPClassifier) acpModel).nrModels != 0) {
						this.nrModels = ((ACPClassifier) acpModel).nrModels;
					}
					if (((ACPClassifier) acpModel).nrFolds != 0) {
						this.nrFolds = ((ACPClassifier) acpModel).nrFolds;
					}
					if (((ACPClassifier) acpModel).calibrationRatio != 0) {
						this.calibrationRatio = ((ACPClassifier) acpModel).calibrationRatio;
					}
				}
				return;
			}
		}
		// Check that ICP implementation is the same, otherwise fail merge
		if (!icpModel.getClass().equals(acpModel.getICPImplementation().getClass())) {
			logger.debug("The ICP implementations are of different types");
			throw new IllegalArgumentException("The underlying ICP implementation is different");
		} else {
			logger.debug("The ACP models had the same underlying ICP implementation class");
		}
		// Assert same SVM settings
		if (!SvmParameterUtils.sameParameters(icpModel, (ICPSVMModel) acpModel.getICPImplementation())) {
			logger.debug("The underlying ICP implementations does not have the same SVM settings");
			throw new IllegalArgumentException(
					"Underlying SVM settings did not match in the two models - cannot merge them");
		}
		// Assert same Nonconformity type
		if (!icpModel.getNonconfMeasure().getClass()
				.equals(((AbstractICPModel) acpModel.getICPImplementation()).getNonconfMeasure().getClass())) {
			logger.debug("The nonconformity score was not the same!");
			throw new IllegalArgumentException("The models do not have the same nonconformity score");
		}

		// Everything seems fine, add the models from the other ACP-model
		this.models.addAll(acpModel.getModels());
		logger.debug(
				"Successfully merged the two models, added " + acpModel.getModels().size() + " new ICP models");
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Same untrained copy as copy(); trained members are not carried over.
		return createCopy();
	}

	@Override
	public ACPClassification copy() {
		return createCopy();
	}

	@Override
	public ICPModel getICPImplementation() {
		// Returns the template itself, so changes made through it affect this instance.
		return icpModel;
	}
}

/*
 * Wraps liblinear regression in an inductive conformal predictor. train fits a y-model on the
 * training part of an ICPDataset and, when the nonconformity measure asks for one, an e-model
 * fitted to per-record error responses of the y-model. It then scores each calibration record with
 * the measure and keeps the sorted scores, plus the smallest and largest label seen.
 * predictIntervals reuses the models, the measure and the stored scores to build results. save and
 * load move the models, the measure and the scores through separate streams. Every liblinear call
 * runs between LibLinearLock.lock and unlock, so the static liblinear state is never used by two
 * threads at once.
 */
package com.rennevik.modeling.icp;

import com.rennevik.modeling.ICPDataset;
import com.rennevik.modeling.LibLinearSolverType;
import com.rennevik.modeling.LibLinearLock;
import com.rennevik.modeling.data.FeatureConverter;
import com.rennevik.modeling.data.ISparseFeature;
import com.rennevik.modeling.nonconf.INonconfMeasureRegression;
import com.rennevik.modeling.nonconf.NonConformityUtils;
import com.rennevik.modeling.nonconf.NonconfMeasureFactory;
import com.rennevik.modeling.support.access.AccessGuard;

import de.bwaldvogel.liblinear.Feature;
import de.bwaldvogel.liblinear.Linear;
import de.bwaldvogel.liblinear.Model;
import de.bwaldvogel.liblinear.Parameter;
import de.bwaldvogel.liblinear.Problem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.javatuples.Pair;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于Linear模型的ICP回归模型的类，由liblinear实现。
 */
public class LibLinearRegressionModel extends AbstractIcpRegressor {

	private static final Logger logger = LoggerFactory.getLogger(LibLinearRegressionModel.class);

	// Models
	private Model yModel;
	/**
	 * Only set when the nonconformity measure requires an error model, or when load finds one;
	 * otherwise it stays null.
	 */
	private Model eModel;
	/**
	 * Holds the solver settings used for both the y-model and the e-model, kept in step with the
	 * inherited c, p and eps fields by the setters below.
	 */
	private Parameter parameter;
	
	/**
	 * Instantiate a new LibLinearRegressionModel model with default values.
	 */
	public LibLinearRegressionModel() {
		// Delegates with cost 50, termination tolerance 0.001, loss width 0.1 and the factory's
		// default regression measure.
		this(50.0, 0.001, 0.1, NonconfMeasureFactory.getDefaultRegression());
	}
	
	@Override
	public void setC(double c) throws IllegalArgumentException {
		// The field and the liblinear Parameter are both updated, so later training and getters
		// agree on the cost.
		if (c < 0) throw new IllegalArgumentException("SVM parameter 'cost' must be >= 0");
		this.c = c;
		parameter.setC(c);
	}

	@Override
	public void setP(double p) throws IllegalArgumentException {
		if (p < 0) throw new IllegalArgumentException("SVM parameter 'p' must be >= 0");
		this.p = p;
		parameter.setP(p);
	}

	@Override
	public double getGamma() {
		// NaN marks gamma as not applicable, since a linear model has no kernel width.
		return Double.NaN;
	}

	@Override
	public void setGamma(double gamma) throws IllegalArgumentException {
		// Linear SVM, no gamma value
	}

	@Override
	public void setEpsilon(double epsilon) throws IllegalArgumentException {
		if (epsilon < 0) throw new IllegalArgumentException("SVM parameter 'epsilon' must be >= 0");
		this.eps = epsilon;
		parameter.setEps(epsilon);
	}

	@Override
	public Parameter getLibLinearParameters() {
		return parameter;
	}

	@Override
	public void setLibLinearParameters(Parameter params) {
		// Keeps the given Parameter object itself and copies its C, P and eps into the fields, so
		// later setter calls change the caller's object as well.
		this.parameter = params;
		this.c = params.getC();
		this.p = params.getP();
		this.eps = params.getEps();
	}

	/**
	 * 私有构造函数来构建模型
	 *
	 * @param c                    参数C，或者liblinear模型中常数'C'的成本，默认为50
	 * @param epsilon              终止准则的容差，默认为0.001
	 * @param p                    ε-loss-function的宽度，默认为0.1
	 * @param nonconfMeasureRegression 用于计算非一致性的非一致性度量
	 */
    private LibLinearRegressionModel(double c, double epsilon, double p, INonconfMeasureRegression nonconfMeasureRegression) {
    	this.c = c;
    	this.p = p; // Width of 'no-loss' region
    	this.eps = epsilon; // Defines termination tolerance
    	this.nonconfMeasureRegression = nonconfMeasureRegression;
    	// The solver type is fixed to the regression one here; setLibLinearParameters can replace
    	// the whole Parameter later.
    	this.parameter = new Parameter(LibLinearSolverType.REGRESSION, c, epsilon, p);
    	
    	// Linear.setDebugOutput is static, so this silences liblinear for every model in the JVM,
    	// not only this instance.
    	Linear.setDebugOutput(null); // silence liblinear's own output
    }

    /**
     * 使用给定的{@link ICPDataset}数据集训练LibLinear模型，根据该数据集构建第一个和第二个模型。
     *
     * 如果nonconformity measure不需要误差模型，则不会训练第二个模型。
     *
     * @param icpDataset 用于训练liblinear模型的输入数据集
     * @see ICPDataset
     */
	@Override
	public void train(ICPDataset icpDataset) {
		// Fails fast before the lock is taken, so no lock is held on a null argument.
		if (icpDataset == null) throw new IllegalArgumentException("ICPDataset cannot be null");
		logger.debug("Training liblinear model...");
		logger.trace("Requiring LibLinear-lock");
		List<Double> responses;
		LibLinearLock.lock();
		try {
		// Resetting liblinear's shared random generator under the lock makes a given dataset train
		// to the same model each time.
		Linear.resetRandom();
		// Get the LibLinear training problem and train an LibLinear model from it
		Problem libLinearTrainProblem = LibLinearUtils.createTrainingProblem(icpDataset);
		logger.debug("Finished setting up liblinear trainProblem");
		// Train a y-model from training problem
		this.yModel = Linear.train(libLinearTrainProblem, parameter);
		logger.debug("Finished training the y-model");
		// Predict values on training data, and use these to train a e-model
		if (this.nonconfMeasureRegression.requiresErrorModel()) {
			// Each training record yields one error response, computed from the original label and
			// the y-model's prediction for that record.
			List<Double> errorScores = new ArrayList<Double>(libLinearTrainProblem.l);
			for (int i = 0; i < libLinearTrainProblem.l; ++i) {
				Feature[] nn = libLinearTrainProblem.x[i];
				double p = Linear.predict(yModel, nn);
				errorScores.add(nonconfMeasureRegression.errorModelResponseValue(
							libLinearTrainProblem.y[i], p));
			}
			// The same Problem is reused for the e-model with its labels replaced, so the y-model
			// must already be trained before this loop runs.
			for (int i = 0; i < libLinearTrainProblem.l; ++i)
				libLinearTrainProblem.y[i] = errorScores.get(i);
			this.eModel = Linear.train(libLinearTrainProblem, parameter);
			logger.debug("Finished training the e-model");
		}
		// Calculate alphas
		this.nonconformities = new ArrayList<Double>(icpDataset.getCalibrationFeatures().size());

		// Calibration features are converted once up front; index i here lines up with index i of
		// the calibration labels.
		List<Feature[]> numericalFeatures = LibLinearUtils.toFeatureArrays(icpDataset.getCalibrationFeatures());
		responses = icpDataset.getCalibrationLabels();
		for (int i = 0; i < icpDataset.getCalibrationFeatures().size(); i++) {
			Feature[] node = numericalFeatures.get(i);
			double prediction = Linear.predict(yModel, node);
			// Stays 0 when no e-model exists, so measures without an error model get a neutral
			// error prediction.
			double errorPrediction = 0;
			// The e-model is only trained when the nonconformity measure requires it
			if (this.nonconfMeasureRegression.requiresErrorModel())
				errorPrediction = Linear.predict(eModel, node);
			// One score per calibration record; with 10 calibration records the list ends with 10
			// values.
			double alpha = this.nonconfMeasureRegression.calculateNonconfValue(responses.get(i), prediction, errorPrediction);
			this.nonconformities.add(alpha);
		}
		} finally {
		logger.trace("Releasing LibLinear-lock");
		LibLinearLock.unlock();
		}
		// Sort ascending
		Collections.sort(this.nonconformities);
		logger.debug("Calculated all Alphas");

		// Start at the extremes so the first label read replaces both; if both label lists are
		// empty the bounds stay at these extremes.
		this.minObservation = Double.MAX_VALUE;
		this.maxObservation = -Double.MAX_VALUE;
		// Min and max values for Y-values
		for (double dbl : icpDataset.getTrainingLabels()) {
			if (dbl < this.minObservation) this.minObservation = dbl;
			if (dbl > this.maxObservation) this.maxObservation = dbl;
		}
		// Calibration labels count too: training labels 2.0 and 5.0 with calibration label 1.5
		// give min 1.5 and max 5.0.
		for (double dbl : responses) {
			if (dbl < this.minObservation) this.minObservation = dbl;
			if (dbl > this.maxObservation) this.maxObservation = dbl;
		}
		logger.debug("MinObservation: " + minObservation +
				" ; MaxObservation: " + maxObservation);
		// Finishing up
		this.numObservations = icpDataset.getNumRecords();
		logger.debug("Used " + this.numObservations
				+ " records when training the ICP model");
		logger.debug("LibLinear training finished.");
	}

    @Override
	public final List<ICPRegressionResult> predictIntervals(ISparseFeature[] x, List<Double> confLevels) {
    	// Converting the 'ISparseFeature[]' to 'FeatureNode[]' since that is what the predict method of the model accepts
    	List<Feature> numFeatures = new ArrayList<Feature>(x.length);
    	for (int i = 0; i < x.length; i++){
    		numFeatures.add(FeatureConverter.of(x[i]).toFeature());
    	}
    	// Converted per feature, then handed over as one array for a single liblinear prediction.
    	return predictIntervalsFromFeatures(numFeatures.toArray(new Feature[0]),  confLevels);
    }

    private List<ICPRegressionResult> predictIntervalsFromFeatures(Feature[] numFeatures, List<Double> confLevels) {
    	// Checked before the lock is taken so this failure leaves the lock untouched.
    	if (this.nonconfMeasureRegression == null) throw new RuntimeException("No nonconformity measure set");
		logger.trace("Requiring LibLinear-lock");
		// Both predictions run under the lock, which is released even if a prediction throws.
		double yPrediction;
		double correctedYPrediction;
		// Stays 0 when the measure needs no error model, and is passed on as the spread estimate
		// in that case.
		double stdDevEstimate = 0;
		LibLinearLock.lock();
		try {
		// Predict using the y-model
		yPrediction = Linear.predict(this.yModel, numFeatures);
		// No correction is applied in this method; the corrected value equals the raw y-model
		// prediction.
		correctedYPrediction = yPrediction;
		// Predict using the e-model
		if (this.nonconfMeasureRegression.requiresErrorModel()) {
			stdDevEstimate = Linear.predict(this.eModel, numFeatures);
		}
		} finally {
		logger.trace("Releasing LibLinear-lock");
		LibLinearLock.unlock();
		}
    	// Widths are worked out after the lock is released; the result maps each entry key, later
    	// passed on as significance, to a value used for the interval.
    	Map<Double, Double> yConfIntervals = computeIntervalWidths(stdDevEstimate, confLevels);

        logger.trace("Prediction: y_hat=" + correctedYPrediction + "  e_hat=" + stdDevEstimate + "  y_ints=" +  yConfIntervals);

        List<ICPRegressionResult> icpResults = new ArrayList<ICPRegressionResult>();
        // Fetch and add the y-hats and y intervals themself, if any
        if (yConfIntervals != null && yConfIntervals.size() != 0) {
        	for (Map.Entry<Double, Double> entry : yConfIntervals.entrySet()) {

        		// The interval is centred on the prediction and built from the map value by
        		// ICPDataset.createInterval.
        		Pair<Double, Double> minMaxInterval = ICPDataset.createInterval(correctedYPrediction, entry.getValue());
        		Double confidence = entry.getValue();
        		Double significance = entry.getKey();
        		double minObservation = this.minObservation;
        		double maxObservation = this.maxObservation;
        		double stdDev = stdDevEstimate;
        		icpResults.add(new ICPRegressionResult(correctedYPrediction, confidence, minMaxInterval, significance, minObservation, maxObservation, stdDev));
        	}
        } else {
        	// With no confidence levels or no widths, a single result carries only the prediction
        	// and the spread estimate.
        	icpResults.add(new ICPRegressionResult(correctedYPrediction, stdDevEstimate));
        }
        return icpResults;
    }

    @Override
	public final void save(OutputStream yModelStream, OutputStream eModelStream, OutputStream alphaListStream, OutputStream ncMeasureStream)
			throws IOException, IllegalAccessException {
		AccessGuard.check();
		// Save the y model
		LibLinearUtils.saveModel(this.yModel, yModelStream);
		logger.debug("Wrote y-model to stream");
		// Save the e model
		if (this.eModel != null) {
			LibLinearUtils.saveModel(this.eModel, eModelStream);
			logger.debug("Wrote e-model to stream");
		}
		// Save the nonconformity measure to the stream
		NonConformityUtils.saveNonconfMeasureToStream(ncMeasureStream, this.nonconfMeasureRegression);
		logger.debug("Wrote nonconformity-measure to stream");
		// Save the list of alphas to the stream
		super.writeNonconformities(alphaListStream);
		logger.debug("Wrote alphas to stream");
	}

    @Override
	public final void load(InputStream y_ModelStream, InputStream e_ModelStream, InputStream alphaListStream, InputStream ncMeasureStream) throws IOException {
		// Load the y model
		try {
			// Order matters: the measure must be read before the e-model, since it decides whether
			// an e-model is expected at all.
			this.yModel = LibLinearUtils.loadModel(y_ModelStream);
			logger.debug("loaded y model");
		} catch (IllegalArgumentException iae1) {
			logger.debug("Could not load a LibLinear model from given file, it might be a LibSVM file (y-model)");
			throw new IllegalArgumentException("Could not load a LibLinear model from given file, it might be a LibSVM file");
		}
		// Load the nonconformity measure
		try {
			this.nonconfMeasureRegression = NonConformityUtils.loadNonconfRegressionMeasure(ncMeasureStream);
			if (this.nonconfMeasureRegression != null)
				logger.debug("Loaded nonconfMeasure");
		} catch (IllegalArgumentException iae1) {
			logger.debug("Could not load a nonconformity measure from the given file");
			throw new IllegalArgumentException("Could not load a nonconformity measure from the given file, is this an old model?");
		}
		// Load the e-model
		// Note: an e-model is only loaded if the nonconformity measure requires one (or is unknown)
		if (this.nonconfMeasureRegression != null && !this.nonconfMeasureRegression.requiresErrorModel()) {
			logger.debug("ICP does not require e_model based on nonconformity measure");
		} else {
			try {
				this.eModel = LibLinearUtils.loadModel(e_ModelStream);
				logger.debug("loaded e model");
			} catch (IllegalArgumentException iae2) {
				// With an unknown measure a missing or unreadable e-model is accepted and eModel
				// keeps its previous value.
				if (this.nonconfMeasureRegression == null) {
					logger.debug("Could not load any error model, but the nonconformity-measure was a custom one, so there might not be an error-model!");
				} else if (this.nonconfMeasureRegression.requiresErrorModel()) {
					logger.debug("Could not load a LibLinear model from given file, it might be a LibSVM file (e-model)");
					throw new IllegalArgumentException("Could not load a LibLinear model from given file, it might be a LibSVM file");
				}
			} catch (IOException ioe) {
				// A read failure is only swallowed when the measure is unknown; a required e-model
				// makes it propagate.
				logger.debug("Could not load a LibLinear e-model, perhaps due to no e-model is required? Nonconf is: " + nonconfMeasureRegression);				
				// An IOException on the e-model stream is rethrown only when the loaded measure
				// requires an error model.
				if (this.nonconfMeasureRegression != null && this.nonconfMeasureRegression.requiresErrorModel())
					throw ioe;
			}
		}
		// Load alphas
		try {
			// Read failures of the score list are turned into IllegalArgumentException, matching
			// the other load failures.
			super.readNonconformities(alphaListStream);
			logger.debug("loaded alphas");
		} catch (IOException ex) {
			logger.debug("Could not load alphas from stream, this might not be a regression problem?");
			throw new IllegalArgumentException("Could not load alphas from stream, this might not be a regression problem?");
		}
	}

    @Override
	public String getICPInfo() {
		return "LibLinear Regression";
	}

    @SuppressWarnings("unchecked")
	@Override
	public JSONObject getProperties() {
		JSONObject infoObj = super.getProperties();
		infoObj.put("isClassification", false);
		infoObj.put("impl", "liblinear");
		infoObj.put("nonconf.measure.info", nonconfMeasureRegression.getInfo());
		infoObj.put("num.observations", numObservations);
		return infoObj;
	}

    /**
     * 从当前的{@link LibLinearRegressionModel}中创建一个拷贝<br>
     *
     * 拷贝包含参数、步长和观测数量，并使用相同的nonconformity measure；已训练的模型和nonconformities列表不会被复制
     *
     * @return 当前{@link LibLinearRegressionModel}的拷贝
     */
     @Override
    public final AbstractIcpRegressor copy() {
    	 // The copy gets fresh Parameter and settings only; yModel, eModel, the score list and the
    	 // min and max bounds are left at their defaults, so it must be trained or loaded before
    	 // predicting.
    	 LibLinearRegressionModel newModel = new LibLinearRegressionModel(this.c, this.eps, this.p, this.nonconfMeasureRegression);

    	 // Copy the parameter model, if one has been set
    	 if (this.parameter != null) {
    		 // Replaces the Parameter built by the constructor, so custom settings from
    		 // setLibLinearParameters carry over through copyParameter.
    		 newModel.parameter = LibLinearUtils.copyParameter(this.parameter);
    	 }

    	 newModel.setStepsize(this.getStepsize());
    	 newModel.numObservations = this.numObservations;
    	 return newModel;
    }

}

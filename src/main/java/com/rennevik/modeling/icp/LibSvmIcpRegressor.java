package com.rennevik.modeling.icp;

import com.rennevik.modeling.ICPDataset;
import com.rennevik.modeling.data.ISparseFeature;
import com.rennevik.modeling.data.SparseFeatureMapper;
import com.rennevik.modeling.nonconf.INonconfMeasureRegression;
import com.rennevik.modeling.nonconf.NonConformityUtils;
import com.rennevik.modeling.nonconf.NonconfMeasureFactory;
import com.rennevik.modeling.security.encryption.AccessGuard;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;
import libsvm.svm_parameter;
import libsvm.svm_print_interface;
import libsvm.svm_problem;

import org.javatuples.Pair;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the implementation of LibSVM
 * in the Inductive Conformal Prediction framework to use it for regression tasks.
 * <p>
 * The underlying model is an epsilon-SVR with an RBF kernel.
 * The gamma coefficient takes the following definition:
 * \[K(\mathbf{x}_i, \mathbf{x}_j) = \exp\left(-\gamma\|\mathbf{x}_i - \mathbf{x}_j\|^2\right)\]
 * </p>
 */
public class LibSvmIcpRegressor extends AbstractIcpRegressor {

	static {
		// Silence LibSVM's global print hook; this affects all LibSVM use in the process, not just
		// this class.
		svm.svm_set_print_string_function(new svm_print_interface() {
			@Override
			public void print(String s) {
			}
		});

		// Error output is discarded as well.
		svm.svm_set_print_err_string_function(new svm_print_interface() {
			@Override
			public void print(String s) {
			}
		});
	}

	private static final Logger logger = LoggerFactory.getLogger(LibSvmIcpRegressor.class);

	/**
	 * The gamma parameter for the SVM kernel.
	 */
	private double gamma;


	/**
	 * The y-model predicts the target value itself.
	 */
	private svm_model model;
	//The error model will only be created if we need it, this is specified by the non-conformity measure
	private svm_model errorModel;

	/**
	 * Hold the parameter for the LibSVM model object
	 */
	private svm_parameter params;



	/**
	 * Creates a LibSVM model ICP regressor based on the specified parameters.
	 * @param cost the learning cost parameter (C)
	 * @param gamma the RBF width (gamma)
	 * @param tolerance the stopping criterion
	 * @param p the maximum difference between the prediction and the real value (epsilon)
	 * @param nonconformityMeasure the nonconformity measure to use when we deem the quality of an observation
	 */
	private LibSvmIcpRegressor(double cost, double gamma, double tolerance, double p, INonconfMeasureRegression nonconformityMeasure) {
		this.cost = cost;
		this.gamma = gamma;
		this.tolerance = tolerance;
		this.tubeWidth = p;
		this.nonconfMeasureRegression = nonconformityMeasure;

		this.params = new svm_parameter();
		this.params.kernel_type = svm_parameter.RBF;
		this.params.cache_size = 512; // cache size will be 512MB
		this.params.eps = tolerance;
		this.params.C = cost;
		this.params.gamma = gamma;
		this.params.svm_type = svm_parameter.EPSILON_SVR;
		this.params.p = p;
	}

	public LibSvmIcpRegressor() {
		// Defaults are cost 50, gamma 0.002, tolerance 0.001 and p 0.1 with the factory's default
		// regression measure.
		this(50.0, 0.002, 0.001, 0.1, NonconfMeasureFactory.getDefaultRegression());
	}


	@Override
	public final AbstractIcpRegressor copy() {
		// Parameters are deep-copied, but the trained models, alphas and min/max observations are
		// not, so the copy must be retrained before predicting.
		LibSvmIcpRegressor res = new LibSvmIcpRegressor(this.cost, this.gamma, this.tolerance, this.tubeWidth, this.nonconfMeasureRegression);
		if (this.params != null)
			res.params = LibLinearUtils.copyParameters(this.params);
		res.setStepsize(getStepsize());
		res.numObservations = this.numObservations;
		return res;
	}

	@Override
	public void setC(double cost) throws IllegalArgumentException {
		if (cost < 0)
			throw new IllegalArgumentException("SVM parameter 'cost' must be >= 0");
		this.cost = cost;
		this.params.C = cost;
	}

	@Override
	public double getGamma() {
		return gamma;
	}


	@Override
	public void setGamma(double gamma) throws IllegalArgumentException {
		if (gamma < 0)
			throw new IllegalArgumentException("SVM parameter 'gamma' must be >= 0");
		this.gamma = gamma;
		this.params.gamma = gamma;
	}

	@Override
	public void setEpsilon(double tolerance) throws IllegalArgumentException {
		if (tolerance < 0)
			throw new IllegalArgumentException("SVM parameter 'epsilon' must be >= 0");
		this.tolerance = tolerance;
		this.params.eps = tolerance;
	}

	@Override
	public void setP(double p) throws IllegalArgumentException {
		if (p < 0)
			throw new IllegalArgumentException("SVM parameter 'p' must be >= 0");
		this.tubeWidth = p;
		this.params.p = p;
	}

	@Override
	public svm_parameter getSVMParameters() {
		return this.params;
	}

	@Override
	public void setSVMParameters(svm_parameter params) {
		// Stored by reference; caller changes to this object affect later training.
		this.params = params;
		this.cost = params.C;
		this.tubeWidth = params.p;
		this.tolerance = params.eps;
		this.gamma = params.gamma;
	}


	@Override
	public void train(ICPDataset trainingsset) {
		logger.debug("Training libsvm model...");
		svm_problem prob = LibLinearUtils.createProblem(trainingsset);
		logger.debug("Finished setting up the LibSVM problem");
		model = svm.svm_train(prob, this.params);
		logger.debug("Finished training the y-model");

		// train the error model if we need to
		if (this.nonconfMeasureRegression.requiresErrorModel()) {
			// We have to manipulate the data a bit to train an error model here
			List<Double> errorSigns = new ArrayList<>(prob.l);
			// Absolute residuals of the y-model on its own training data become the targets for
			// the error model, e.g. label 3.0 predicted as 2.5 gives 0.5.
			for (int i = 0; i < prob.l; i++) {
				svm_node[] inst = prob.x[i];
				double pred = svm.svm_predict(model, inst);
				errorSigns.add(Math.abs(prob.y[i] - pred));
			}
			// set the label values to be the errors instead
			for (int i = 0; i < prob.l; i++) {
				// The problem's labels are overwritten in place, so prob is no longer usable for
				// the y-model after this point.
				prob.y[i] = errorSigns.get(i);
			}

			// The error model reuses the same parameters as the y-model, including the epsilon-SVR
			// type.
			errorModel = svm.svm_train(prob, params);
			logger.debug("Finished training the e-model");
		}

		// compute the nonconformity
		nonconformities = new ArrayList<>(trainingsset.getCalibrationRecords().size());
		List<svm_node[]> insts = LibLinearUtils.toSvmNodes(trainingsset.getCalibrationRecords());
		List<Double> labels = trainingsset.getCalibrationLabels();
		for (int i = 0; i < trainingsset.getCalibrationRecords().size(); i++) {
			svm_node[] inst = insts.get(i);
			double yhat = svm.svm_predict(model, inst);
			// ahat stays 0 when the measure needs no error model, and the measure is then expected
			// to ignore it.
			double ahat = 0;
			if (this.nonconfMeasureRegression.requiresErrorModel()) {
				ahat = svm.svm_predict(errorModel, inst);
			}
			double var = this.nonconfMeasureRegression.calculateNonconfValue(labels.get(i), yhat, ahat);
			nonconformities.add(var);
		}

		// we have to sort the non-conformity scores now
		Collections.sort(nonconformities);
		logger.debug("Alphas computed");

		// set the min and max values in the training set
		this.minObservation = Double.MAX_VALUE;
		// Starting from the extreme values guarantees that the first label seen replaces both
		// bounds; with no labels at all they stay at these extremes.
		this.maxObservation = -Double.MAX_VALUE;
		for (Double p : trainingsset.getTrainingLabels()) {
			double value;
			if ((value = p.doubleValue()) < minObservation)
				minObservation = value;
			if (value > maxObservation)
				maxObservation = value;
		}
		// Calibration labels are included too, so the bounds span every label seen in training.
		for (Double value : labels) {
			if (value < minObservation)
				minObservation = value;
			if (value > maxObservation)
				maxObservation = value;
		}
		logger.debug("MinObservation: " + minObservation + " ; " + "MaxObservation: " + maxObservation);
		this.numObservations = trainingsset.getNumRecords();
		logger.debug("Used " + this.numObservations + " records when training the ICP model");

		logger.debug("LibSVM training finished.");
	}

	@Override
	public final List<ICPRegressionResult> predict(ISparseFeature[] features, List<Double> confidences) {
		List<svm_node> insts = new ArrayList<>(features.length);
		for (int i = 0; i < features.length; i++) {
			insts.add(SparseFeatureMapper.wrap(features[i]).toSvmNode());
		}

		List<ICPRegressionResult> objs = predictNodes(insts.toArray(new svm_node[0]), confidences);
		return objs;
	}

	private List<ICPRegressionResult> predictNodes(svm_node[] insts, List<Double> confidences) {
		if (this.nonconfMeasureRegression == null)
			throw new RuntimeException("No nonconformity measure set");
		double yhat = svm.svm_predict(model, insts);
		double ahat = 0; // this value will only be evaluated, if needed by the nonconfmeasure
		if (this.nonconfMeasureRegression.requiresErrorModel()) {
			// estimate a_hat now we need it
			ahat = svm.svm_predict(errorModel, insts);
		}
		// Interval widths come from the sorted alphas scaled by ahat, one per requested
		// confidence.
		Map<Double, Double> ints = getIntervalWidths(ahat, confidences);

		logger.trace("Prediction: y_hat=" + yhat + "  e_hat="+ ahat + "  y_ints="+ ints + "  minObs=" + minObservation + " maxObs=" + maxObservation);
		List<ICPRegressionResult> objs = new ArrayList<>();
		// With no confidences or no widths, only the point prediction and error estimate are
		// returned.
		if (ints == null || ints.size() == 0) {
			objs.add(new ICPRegressionResult(yhat, ahat));
			return objs;
		}
		for (Map.Entry<Double, Double> entry : ints.entrySet()) {
			Pair<Double, Double> interval = ICPDataset.createInterval(yhat, entry.getValue());
			objs.add(new ICPRegressionResult(yhat, entry.getValue(),
					interval, entry.getKey(), this.minObservation, this.maxObservation, ahat));
		}

		return objs;
	}


	@Override
	public final void writeModel(OutputStream yModelDest, OutputStream eModelDest, OutputStream alphasDest, OutputStream nonConfDest) throws IOException, IllegalAccessException {
		AccessGuard.assertNotEncrypted();// This should fail if the encryption is active

		LibLinearUtils.saveModel(model, yModelDest);
		logger.debug("Wrote y-model to stream");
		// The e-model stream is left untouched when no error model was trained, so readers must
		// handle an empty stream.
		if (this.errorModel != null) {
			LibLinearUtils.saveModel(errorModel, eModelDest);
			logger.debug("Wrote e-model to stream");
		}
		NonConformityUtils.saveNonconfMeasureToStream(nonConfDest, this.nonconfMeasureRegression);
		logger.debug("Wrote nonconformity-measure to stream");

		super.writeAlphas(alphasDest);
		logger.debug("Wrote alphas to stream");
	}

	@Override
	public final void readModel(InputStream yModelFrom, InputStream eModelFrom, InputStream alphasFrom, InputStream nonConfFrom) throws IOException {
		try {
			// read the y-model
			model = LibLinearUtils.loadModel(yModelFrom);
			logger.debug("loaded y model");
		} catch (IllegalArgumentException e) {
			logger.debug("Could not load a LibSVM model from given file, it might be a LibLinear file (y-model)");
			throw new IllegalArgumentException("Could not load a LibSVM model from given file, it might be a LibLinear file");
		}
		//!!Important in order to load the right error model!!
		try {
			this.nonconfMeasureRegression = NonConformityUtils.loadNonconfRegressionMeasure(nonConfFrom);
			if (this.nonconfMeasureRegression != null) {
				logger.debug("Loaded nonconfMeasure");
			}
		} catch (IllegalArgumentException e) {
			logger.debug("Could not load a nonconformity measure from the given file");
			throw new IllegalArgumentException("Could not load a nonconformity measure from the given file, is this an old model?");
		}
		// The error-model is optional, meaning it might or might not be there
		if (this.nonconfMeasureRegression != null && !this.nonconfMeasureRegression.requiresErrorModel()) {
			logger.debug("ICP does not require e_model based on nonconformity measure");
		} else {
			try {
				// read the e-model
				errorModel = LibLinearUtils.loadModel(eModelFrom);
				logger.debug("loaded e model");
			} catch (IllegalArgumentException e) {
				if (this.nonconfMeasureRegression == null) {
					logger.debug("Could not load any error model, but the nonconformity-measure was a custom one, so there might not be an error-model!");
				} else if (this.nonconfMeasureRegression.requiresErrorModel()) {
					logger.debug("Could not load a LibSVM model from given file, it might be a LibLinear file (e-model)");
					throw new IllegalArgumentException("Could not load a LibSVM model from given file, it might be a LibLinear file");
				}
			} catch (IOException e) {
				// An I/O failure reading the e-model is only logged, leaving errorModel unset.
				logger.debug("Could not load a LibSVM e-model, perhaps due to no e-model is required? Nonconf is: " + this.nonconfMeasureRegression);
			}
		}
		// read alphas
		try {
			super.readAlphas(alphasFrom);
			logger.debug("loaded alphas");
		} catch (IOException e) {
			logger.debug("Could not load alphas from stream, this might not be a regression problem?");
			throw new IllegalArgumentException("Could not load alphas from stream, this might not be a regression problem?");
		}
	}

	@Override
	public String getICPInfo() {
		return "LibSVM Regression";
	}

	@Override
	public JSONObject getProperties() {
		JSONObject res = super.getProperties();
		res.put("isClassification", false);
		res.put("impl", "libsvm");
		res.put("SVM_GAMMA", this.gamma);
		// Throws NullPointerException if the nonconformity measure is null, which readModel can
		// leave after loading a custom measure.
		res.put("nonconf.measure.info", this.nonconfMeasureRegression.getInfo());
		res.put("num.observations", this.numObservations);
		return res;
	}

}

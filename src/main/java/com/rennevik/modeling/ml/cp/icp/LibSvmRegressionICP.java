package com.rennevik.modeling.ml.cp.icp;

import com.rennevik.util.Statistics;
import com.rennevik.modeling.commons.auth.InvalidLicenseException;
import com.rennevik.modeling.commons.auth.LicenseChecker;
import com.rennevik.modeling.data.SparseFeature;
import com.rennevik.modeling.data.SvmNodeConverter;
import com.rennevik.modeling.ml.LibLinearUtils;
import com.rennevik.modeling.ml.splits.DataSplit;
import com.rennevik.modeling.ml.cp.CPRegressionResult;
import com.rennevik.modeling.ml.cp.nonconf.NonConformityUtils;
import com.rennevik.modeling.ml.cp.nonconf.NonconfMeasureFactory;
import com.rennevik.modeling.ml.cp.nonconf.NonconfMeasureRegression;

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
 * A class for interfacing with LibSvm regression
 */
public class LibSvmRegressionICP extends ICPRegressionModelBase {

	private static final Logger logger = LoggerFactory.getLogger(LibSvmRegressionICP.class);

	/**
	 * The model used when predicting y
	 */
	private svm_model model;


	/**
	 * Error-model used when predicting e (i.e., the error).
	 * Note, that this model is not required, depending on the nonconformity function used in the ICP-model
	 */
	private svm_model eModel;

	/**
	 * The kernel parameter for RBF-kernels
	 */
	private double gamma;


	/**
	 * Internal parameter wrapper
	 */
	private svm_parameter parameters;


	/**
	 * Create a new icp model wrapping a libsvm problem using default parameters and the default
	 * regression nonconformity measure
	 */
	public LibSvmRegressionICP() {
		// Same defaults as the classification model, but with the default regression nonconformity
		// measure.
		this(50.0, 0.002, 0.001, 0.1,NonconfMeasureFactory.getDefaultRegression());
	}

	/**
	 * Create a new ICP libsvm model
	 * @param C The SVM C parameter
	 * @param gamma The RBF gamma parameter
	 * @param epsilon The epsilon parameter
	 * @param p The epsilon-insensitive loss parameter
	 * @param nonconfMeasure The nonconformity-measure to use when making conformal predictions.
	 */
	private LibSvmRegressionICP(double C, double gamma, double epsilon, double p, NonconfMeasureRegression nonconfMeasure) {
		super();
		this.svmC = C;
		this.gamma = gamma;
		this.epsilon = epsilon;
		this.svmP = p;
		this.nonconfMeasure = nonconfMeasure;

		parameters = new svm_parameter();
		parameters.kernel_type = svm_parameter.RBF;
		parameters.cache_size = 512;
		parameters.eps = this.epsilon;
		parameters.C = svmC;
		parameters.gamma = this.gamma;
		// EPSILON_SVR uses p as the width of the insensitive loss tube, so unlike the
		// classification model p matters here.
		parameters.svm_type = svm_parameter.EPSILON_SVR;


		parameters.p = svmP;
	}

	@Override
	public final ICPRegressionModelBase copy() {
		LibSvmRegressionICP model = new LibSvmRegressionICP(this.svmC, this.gamma, this.epsilon, this.svmP, this.nonconfMeasure);
		if(parameters!=null)
			model.parameters = LibLinearUtils.copyParameters(parameters);
		model.setStepsize(getStepsize());
		model.numObservations = numObservations;
		return model;
	}


	public void setC(double svmC) {
		this.svmC = svmC;
		this.parameters.C = svmC;
	}

	public double getGamma() {
		return this.gamma;
	}

	public void setGamma(double gamma) {
		this.gamma = gamma;
		this.parameters.gamma = gamma;
	}

	public void setEpsilon(double eps) {
		this.epsilon = eps;
		this.parameters.eps = eps;
	}

	public void setP(double p) {
		this.svmP = p;
		this.parameters.p = p;
	}

	public svm_parameter getSVMParameters() {
		return this.parameters;
	}

	public void setSVMParameters(svm_parameter p) {
		this.parameters = p;
		this.svmC = p.C;
		this.svmP = p.p;
		this.epsilon = p.eps;
		this.gamma = p.gamma;
	}

	@Override
	public void train(DataSplit ds) {
		logger.debug("Training libsvm model...");

		svm_problem problem = LibLinearUtils.createProblem(ds);

		logger.debug("Finished setting up the LibSVM problem");

		model = svm.svm_train(problem, parameters);

		logger.debug("Finished training the y-model");

		// The error model is trained on the same features, with labels replaced by the absolute
		// residuals of the y-model.
		if (nonconfMeasure.requiresErrorModel()) {
			// if the non-conformity method requires an error-model the final
			// training labels are the error of the model built without the error information
			// (i.e., the absolute difference between the estimated and true label)
			List<Double> errorLabels = new ArrayList<>(problem.l);
			for(int i=0;i<problem.l;i++) {
				svm_node[] nodes = problem.x[i];
				double label_hat = svm.svm_predict(model, nodes);
				errorLabels.add(Math.abs(problem.y[i] - label_hat));
			}
			// This changes problem.y in place, so the original labels are lost from problem after
			// this point.
			for(int i=0;i<problem.l;i++) {
				problem.y[i] = errorLabels.get(i);
			}
			// Uses the same parameters as the y-model.
			eModel = svm.svm_train(problem, parameters);
			logger.debug("Finished training the e-model");
		}

		// A single pooled list of scores, unlike the per-class lists used for classification.
		alphas = new ArrayList<>(ds.getRecords().size());


		List<svm_node[]> xs = LibLinearUtils.toSvmNodes(ds.getRecords());
		for(int i=0;i<ds.getRecords().size();i++) {
			svm_node[] node = xs.get(i);

			double label_hat = svm.svm_predict(model, node);
			// if error-model is used it must also be applied here, i.e., when calculating the non-conformities!
			double label_err_hat = 0.0;

			// Calibration must use the error model the same way prediction does, or the scores and
			// intervals will not match.
			if(nonconfMeasure.requiresErrorModel())
				label_err_hat = svm.svm_predict(eModel, node);

			double nonconf = nonconfMeasure.calculateNonconfValue(ds.getRecords().get(i).getLabel(), label_hat, label_err_hat);

			alphas.add(nonconf);
		}

		// Sorted ascending for quantile lookup in calculateIntervals.
		Collections.sort(alphas);

		logger.debug("Alphas computed");

		// These bounds are passed into every result from predictAll.
		minTarget = ds.getMinTarget();
		maxTarget = ds.getMaxTarget();

		logger.debug("MinObservation: " + minTarget + " ; MaxObservation: "+maxTarget);

		numObservations = ds.getNumObservations();

		logger.debug("Used "+numObservations+" records when training the ICP model");

		logger.debug("LibSVM training finished.");
	}

	@Override
	public final List<CPRegressionResult> predictAll(List<SparseFeature> features, List<Double> confidences) throws IllegalAccessException, InvalidLicenseException {
		svm_node[] node = new svm_node[features.size()];
		for(int i=0;i<node.length;i++) {
			node[i] = SvmNodeConverter.convert(features.get(i)).toSvmNode();
		}

		LicenseChecker.verifyPredictAccess();
		if(model==null)
			throw new IllegalAccessException("Model not trained");
		if(nonconfMeasure ==null)
			throw new IllegalAccessException("No nonconformity measure set");

		// Without an error model, label_err_hat stays 0.0 and is passed to the nonconformity
		// measure as is.
		double label_hat = svm.svm_predict(model, node);
		double label_err_hat = 0.0;

		if(nonconfMeasure.requiresErrorModel())
			label_err_hat = svm.svm_predict(eModel, node);


		// A null or empty map falls back to a result that carries only the point estimate and the
		// error estimate.
		Map<Double, Double> resultIntervals = calculateIntervals(label_err_hat,confidences);

		logger.trace("Prediction: y_hat="+label_hat+"  e_hat="+label_err_hat+"  y_ints="+resultIntervals+"  minObs="+minTarget+" maxObs="+maxTarget);

		List<CPRegressionResult> results = new ArrayList<>();
		if(resultIntervals==null || resultIntervals.size() == 0) {
			// return a simple prediction object, that will only return the estimated label and the estimated error
			CPRegressionResult rc = new CPRegressionResult(label_hat, label_err_hat);
			results.add(rc);
		}else {
			// return an extended prediction object, which will support getting the intervals
			for(Map.Entry<Double,Double> e :resultIntervals.entrySet()) {
				// Each entry maps a confidence to an interval half-width, which is centred on
				// label_hat.
				Pair<Double, Double> interval = Statistics.createInterval(label_hat,e.getValue());
				CPRegressionResult r = new CPRegressionResult(label_hat, e.getValue(), interval, e.getKey(), minTarget, maxTarget,label_err_hat);
				results.add(r);
			}
		}

		return results;
	}

	@Override
	protected final void writeComponents(OutputStream model, OutputStream emodel, OutputStream alphas, OutputStream nonconf) throws IOException, InvalidLicenseException {
		LicenseChecker.verifySaveAccess();
		LibLinearUtils.writeModel(this.model, model);
		logger.debug("Wrote y-model to stream");

		// write e-model, if it exists
		if(eModel!=null) {
			LibLinearUtils.writeModel(eModel, emodel);
			logger.debug("Wrote e-model to stream");
		}

		NonConformityUtils.saveNonconfMeasureToStream(nonconf, nonconfMeasure);
		logger.debug("Wrote nonconformity-measure to stream");

		super.writeAlphas(alphas);
		logger.debug("Wrote alphas to stream");
	}

	@Override
	protected final void readComponents(InputStream model, InputStream emodel, InputStream alphas, InputStream nonconf) throws IOException, IllegalArgumentException {
		// First load the y-model
		try {
			this.model = LibLinearUtils.readSvmModel(model);
			logger.debug("loaded y model");
		} catch (IllegalArgumentException iae) {
			logger.debug("Could not load a LibSVM model from given file, it might be a LibLinear file (y-model)");
			throw new IllegalArgumentException("Could not load a LibSVM model from given file, it might be a LibLinear file");
		}

		try {
			nonconfMeasure = NonConformityUtils.loadNonconfRegressionMeasure(nonconf);
			if (nonconfMeasure != null)  {
				logger.debug("Loaded nonconfMeasure");
			}
		} catch (IllegalArgumentException iae) {
			logger.debug("Could not load a nonconformity measure from the given file");
			throw new IllegalArgumentException("Could not load a nonconformity measure from the given file, is this an old model?");
		}

		// A null measure falls into the else branch, so an error model is still tried when the
		// measure type is unknown.
		if(nonconfMeasure!=null && !nonconfMeasure.requiresErrorModel()) {
			logger.debug("ICP does not require e_model based on nonconformity measure");
		} else {
			// try to load the error model
			try {
				this.eModel = LibLinearUtils.readSvmModel(emodel);
				logger.debug("loaded e model");
			} catch (IllegalArgumentException iae) {
				// With an unknown measure, a missing error model is logged and not treated as an
				// error.
				if(nonconfMeasure==null) {
					// no nonconformity measure could be loaded, so an error-model is not necessarily present
					logger.debug("Could not load any error model, but the nonconformity-measure was a custom one, so there might not be an error-model!");
				}else if(nonconfMeasure.requiresErrorModel()) {
					logger.debug("Could not load a LibSVM model from given file, it might be a LibLinear file (e-model)");
					throw new IllegalArgumentException("Could not load a LibSVM model from given file, it might be a LibLinear file");
				}
			} catch (IOException e) {
				logger.debug("Could not load a LibSVM e-model, perhaps due to no e-model is required? Nonconf is: "+nonconfMeasure);
			}
		}

		try {
			super.readAlphas(alphas);
			logger.debug("loaded alphas");
		} catch (IOException ioe) {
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
		JSONObject object = super.getProperties();
		object.put("isClassification",false);
		object.put("impl", "libsvm");
		object.put("SVM_GAMMA", gamma);
		// Throws NullPointerException when the loaded measure is null.
		object.put("nonconf.measure.info", nonconfMeasure.getInfo());
		object.put("num.observations", numObservations);
		return object;
	}

	@Override
	public final Object getModel() {
		return model;
	}

	static {
		svm.svm_set_print_string_function(new svm_print_interface() {
			public final void print(final String s) {
			} // Disables svm output
		});
	}
}

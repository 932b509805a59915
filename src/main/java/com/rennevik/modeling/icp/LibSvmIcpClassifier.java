package com.rennevik.modeling.icp;

import com.rennevik.modeling.ICPDataset;
import com.rennevik.modeling.data.ISparseFeature;
import com.rennevik.modeling.data.SparseFeatureMapper;
import com.rennevik.modeling.nonconf.INonconfMeasureClassification;
import com.rennevik.modeling.nonconf.NonConformityUtils;
import com.rennevik.modeling.nonconf.NonconfMeasureFactory;
import com.rennevik.modeling.security.encryption.AccessGuard;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;
import libsvm.svm_parameter;
import libsvm.svm_print_interface;
import libsvm.svm_problem;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the implementation of LibSVM
 * in the Inductive Conformal Prediction framework to use it for classification tasks.
 * <p>
 * The underlying model is a C-SVC with an RBF kernel.
 * The gamma coefficient takes the following definition:
 * \[K(\mathbf{x}_i, \mathbf{x}_j) = \exp\left(-\gamma\|\mathbf{x}_i - \mathbf{x}_j\|^2\right)\]
 * </p>
 */
public class LibSvmIcpClassifier extends AbstractIcpModel {

	private static final Logger logger4 = LoggerFactory.getLogger(LibSvmIcpClassifier.class);

	static {
		// Silence LibSVM's stdout output during training and prediction; this static block runs
		// once per class load and replaces a global LibSVM hook, so it affects every LibSVM user
		// in the process.
		svm.svm_set_print_string_function(new svm_print_interface() {
			@Override
			public void print(String s) {
			}
		});

		// Error-channel messages from LibSVM are also discarded here, so training problems surface
		// only through return values or exceptions.
		svm.svm_set_print_err_string_function(new svm_print_interface() {
			@Override
			public void print(String s) {
			}
		});
	}


	/**
	 * The gamma parameter to the SVM kernel.
	 */
	private double gamma;

	/**
	 * The actual SVM model object to hold the model learned when training it
	 */
	private svm_model model;

	/**
	 * Hold the parameter for the LibSVM model object
	 */
	private svm_parameter params;



	/**
	 * Creates a LibSVM model ICP classifier based on the specified parameters.
	 * @param cost the learning cost parameter (C)
	 * @param gamma the RBF width (gamma)
	 * @param tolerance the stopping criterion
	 * @param p the maximum difference between the prediction and the real value (epsilon)
	 * @param nonconformityMeasure the nonconformity measure to use when we deem the quality of an observation
	 */
	private LibSvmIcpClassifier(double cost, double gamma, double tolerance, double p, INonconfMeasureClassification nonconformityMeasure) {
		this.cost = cost;
		this.gamma = gamma;
		this.tolerance = tolerance;
		this.tubeWidth = p;
		this.nonconfMeasureClassification = nonconformityMeasure;

		this.params = new svm_parameter();
		this.params.kernel_type = svm_parameter.RBF;
		// LibSVM reads cache_size in megabytes, so 512 reserves up to 512 MB of kernel cache per
		// training run.
		this.params.cache_size = 512; // cache size will be 512MB
		this.params.eps = tolerance;
		this.params.C = cost;
		this.params.gamma = gamma;
		this.params.svm_type = svm_parameter.C_SVC;
		// The p value is only read by LibSVM for epsilon-SVR; with C_SVC it is stored and carried
		// along but has no effect on training.
		this.params.p = p;
	}

	public LibSvmIcpClassifier() {
		// Defaults are cost 50, gamma 0.002, tolerance 0.001 and p 0.1, with the factory's default
		// classification measure.
		this(50.0, 0.002, 0.001, 0.1, NonconfMeasureFactory.getDefaultClassification());
	}



	@Override
	public void setC(double cost) throws IllegalArgumentException {
		if (cost < 0)
			throw new IllegalArgumentException("SVM parameter 'cost' must be >= 0");
		this.cost = cost;
		// The field and params.C are updated together so getters, properties and the trained model
		// stay consistent; setSVMParameters is the reverse path.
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
		return params;
	}

	@Override
	public void setSVMParameters(svm_parameter params) {
		// The given object is stored by reference, not copied, so later changes by the caller
		// change this model's training parameters.
		this.params = params;
		this.cost = params.C;
		this.tubeWidth = params.p;
		this.tolerance = params.eps;
		this.gamma = params.gamma;
	}

	@Override
	public final double[] computePValues(ISparseFeature[] features) {
		svm_node[] nodes = new svm_node[features.length];
		for (int i = 0; i < features.length; i++) {
			nodes[i] = SparseFeatureMapper.wrap(features[i]).toSvmNode();
		}

		if (nonconfMeasureClassification == null)
			throw new RuntimeException("No nonconformity measure set");

		// The decision-value buffer holds two entries, which fits only a two-class model (LibSVM
		// writes k*(k-1)/2 values); the trace log below also reads exactly two p-values.
		double[] ds = new double[2];
		double lH = svm.svm_predict_values(model, nodes, ds);
		double H = ds[0];

		// compute an individual pvalue for each of the labels
		double[] pvalues = new double[numClasses];
		for (int h_i = 0; h_i < numClasses; h_i++) {
			// Each label gets its own p-value, computed against that label's sorted calibration
			// scores; train must have run or readModel succeeded first, or model and
			// nonconformities are unset.
			pvalues[h_i] = this.nonconfMeasureClassification.calculatePvalue(nonconformities.get(h_i), h_i, ds);
		}

		logger4.trace("pred=" + lH + "  noncf=" + H + "  p-values=[" + pvalues[0] + "," + pvalues[1] + "]");
		return pvalues;
	}

	@Override
	public void train(ICPDataset trainDS) {
		logger4.debug("Training libsvm model...");
		svm_problem prob = LibLinearUtils.createProblem(trainDS);
		logger4.debug("Finished setting up the LibSVM training problem");
		model = svm.svm_train(prob, params);
		logger4.debug("Finished training the y-model");

		// one list of nonconformity scores per class
		nonconformities = new ArrayList<List<Double>>();
		// The presized capacity is two thirds of the calibration count, e.g. 300 records gives 600
		// >> ... (300 << 1) / 3 = 200 per class list; it is only a sizing hint.
		int initalCapacity = ((trainDS.getCalibrationRecords().size() << 1) / 3);
		for (int i = 0; i < this.numClasses; i++) {
			nonconformities.add(new ArrayList<Double>(initalCapacity));
		}
		// get list of instances as svm_nodes
		List<svm_node[]> svmInsts = LibLinearUtils.toSvmNodes(trainDS.getCalibrationRecords());
		for (int i = 0; i < trainDS.getCalibrationRecords().size(); i++) {
			double[] obs = new double[numClasses];
			svm_node[] inst = svmInsts.get(i);
			// Decision values are taken from the proper-training model on calibration records
			// only, keeping calibration data out of training as inductive conformal prediction
			// requires.
			svm.svm_predict_values(model, inst, obs);
			// Calibration labels are stored as doubles and must be exact class indices in
			// 0..numClasses-1, otherwise get(clazz) throws.
			int clazz = (int) ((double) trainDS.getCalibrationLabels().get(i));
			nonconformities.get(clazz).add(nonconfMeasureClassification.calculateNonconfValue(clazz, obs));
		}

		// sort each alpha to later compute the position of the test-score.
		for (List<Double> list : nonconformities) {
			// Lists are sorted so a test score's rank can later be found by position when
			// computing p-values.
			Collections.sort(list);
		}

		logger4.debug("nonconf scores computed");
		this.numObservations = trainDS.getNumRecords();
		logger4.debug("Used " + this.numObservations + " records when training the ICP model");

		logger4.debug("libSVM classification training finished.");
	}

	@Override
	public final void writeModel(OutputStream modelStream, OutputStream nonConformitiesStream, OutputStream nonConfMeasureStream) throws IOException, IllegalAccessException {
		// Writing is refused while encryption is active, before anything reaches the streams.
		AccessGuard.assertNotEncrypted(); // This should fail if the encryption is active

		LibLinearUtils.saveModel(model, modelStream);
		logger4.debug("Wrote model to stream");

		NonConformityUtils.saveNonconfMeasureToStream(nonConfMeasureStream, this.nonconfMeasureClassification);
		logger4.debug("Wrote nonconformity-measure to stream");

		super.writeNonconformities(nonConformitiesStream);
		logger4.debug("Wrote nonconforimity lists to stream");
	}

	@Override
	public final void readModel(InputStream modelStream, InputStream nonConformitiesStream, InputStream nonConfMeasureStream) throws IOException {
		try {
			// read the model
			model = LibLinearUtils.loadModel(modelStream);
			logger4.debug("loaded model");
		} catch (IllegalArgumentException e) {
			logger4.debug("Could not load a LibSVM model from given file, it might be a LibLinear file (model)");
			throw new IllegalArgumentException("Could not load a LibSVM model from given file, it might be a LibLinear file");
		}
		try {
			this.nonconfMeasureClassification = NonConformityUtils.loadNonconfClassificationMeasure(nonConfMeasureStream);
			if (this.nonconfMeasureClassification != null) {
				logger4.debug("Loaded nonconfMeasure");
			}
		} catch (IllegalArgumentException e) {
			logger4.debug("Could not load a nonconformity measure from the given file");
			throw new IllegalArgumentException("Could not load a nonconformity measure from the given file, is this an old model?");
		}
		// read the nonconformities
		try {
			super.readNonconformities(nonConformitiesStream);
			logger4.debug("loaded nonconformity lists");
		} catch (IOException e) {
			logger4.debug("Could not load nonconformities from stream, this might not be a classification model?");
			throw new IllegalArgumentException("Could not load nonconformity lists from stream, this might not be a classification model?");
		}
	}

	@Override
	public String getICPInfo() {
		return "LibSVM Classification";
	}

	@Override
	public JSONObject getProperties() {
		JSONObject res = super.getProperties();
		res.put("isClassification", true);
		res.put("impl", "libsvm");
		res.put("SVM_GAMMA", this.gamma);
		// Throws NullPointerException if no nonconformity measure is set.
		res.put("nonconf.measure.info", this.nonconfMeasureClassification.getInfo());
		res.put("num.observations", this.numObservations);
		return res;
	}

	@Override
	public final AbstractIcpModel copy() {
		LibSvmIcpClassifier res = new LibSvmIcpClassifier(this.cost, this.gamma, this.tolerance, this.tubeWidth, this.nonconfMeasureClassification);
		// Parameters are deep-copied so tuning the copy does not alter this instance; the trained
		// model and calibration scores are not carried over, so the copy must be trained again.
		if (this.params != null)
			res.params = LibLinearUtils.copyParameters(this.params);
		res.setStepsize(getStepsize());
		res.numObservations = this.numObservations;
		return res;
	}

}

package com.rennevik.modeling.ml.cp.icp;

import com.rennevik.modeling.commons.auth.InvalidLicenseException;
import com.rennevik.modeling.commons.auth.LicenseChecker;
import com.rennevik.modeling.data.SparseFeature;
import com.rennevik.modeling.data.SvmNodeConverter;
import com.rennevik.modeling.ml.LibLinearUtils;
import com.rennevik.modeling.ml.splits.DataSplit;
import com.rennevik.modeling.ml.cp.nonconf.NonConformityUtils;
import com.rennevik.modeling.ml.cp.nonconf.NonconfMeasureClassification;
import com.rennevik.modeling.ml.cp.nonconf.NonconfMeasureFactory;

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
 * A class wrapping a LibSVMModel for ICP-SVM classification problems.
 */
public class LibSvmClassificationICP extends AbstractICPModel {


	/**
	 * The logger used for this class
	 */
	private final static Logger logger = LoggerFactory.getLogger(LibSvmClassificationICP.class);

	/**
	 * Internal LibSVM parameter wrapper
	 */
	private svm_parameter parameters;

	/**
	 * The gamma parameter for the RBF-kernel
	 */
	private double gamma;

	/**
	 * Internal LibSVM model
	 */
	private svm_model model;


	/**
	 * Initialize a new model using default parameters
	 */
	public LibSvmClassificationICP() {
		// Defaults, in order: C=50, gamma=0.002, eps=0.001, p=0.1, with the default classification
		// nonconformity measure.
		this(50.0, 0.002, 0.001, 0.1, NonconfMeasureFactory.getDefaultClassification());
	}

	/**
	 * Initialize a new model using given parameters
	 * @param C The SVM C parameter
	 * @param gamma The RBF gamma parameter
	 * @param eps The epsilon parameter
	 * @param p The epsilon-insensitive loss parameter
	 * @param nonconfMeasure The nonconformitymeasure
	 */

		private	LibSvmClassificationICP(double C, double gamma, double eps, double p, NonconfMeasureClassification nonconfMeasure) {
		super();
		this.svmC = C;
		this.gamma = gamma;
		this.epsilon = eps;
		this.svmP = p;
		this.nonconfMeasure = nonconfMeasure;

		// The svm_parameter is built from the fields just set, so both copies start out equal;
		// every setter below must update both to keep them in step.
		parameters = new svm_parameter();
		parameters.kernel_type = svm_parameter.RBF;
		parameters.cache_size = 512;
		parameters.eps = this.epsilon;
		parameters.C = svmC;
		parameters.gamma = this.gamma;
		parameters.svm_type = svm_parameter.C_SVC;
		// p only affects the epsilon-SVR types, so with C_SVC it is stored but has no effect on
		// training.
		parameters.p = svmP;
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
		parameters.gamma = gamma;
	}

	public void setEpsilon(double eps) {
		this.epsilon = eps;
		this.parameters.eps = eps;
	}

	public void setP(double p) {
		this.svmP = p;
		this.parameters.p = p;
	}

	/**
	 * @return This model's internal svm_parameter object
	 */
	public svm_parameter getSVMParameters() {
		return this.parameters;
	}

	/**
	 * Overrides the default parameters.
	 * @param p The parameters to use (cannot be null). extra parameters
	 * will be accepted, but not used (for instance SVM_GAMMA will only be used
	 * if the RBF-Kernel is active!
	 */
	public void setSVMParameters(svm_parameter p) {
		// The object is kept by reference, not copied, so later changes the caller makes to p also
		// change this model's training parameters.
		this.parameters = p;
		this.svmC = p.C;
		this.svmP = p.p;
		this.epsilon = p.eps;
		this.gamma = p.gamma;
	}

	/**
	 * Predict p-values for all classes
	 * @param features The observation to predict
	 * @return The p-values for all classes represented as a double vector with length equal to the number of classes
	 * @throws IllegalAccessException If the model has not been trained yet
	 * @throws InvalidLicenseException 
	 */
	@Override
	public final double[] predict(List<SparseFeature> features) throws IllegalAccessException, InvalidLicenseException {
		// Features are converted before the license and model checks, so a bad feature can fail
		// here even on an untrained model.
		svm_node[] node = new svm_node[features.size()];
		for(int i=0;i<node.length;i++) {
			node[i] = SvmNodeConverter.convert(features.get(i)).toSvmNode();
		}

		// verify model
		LicenseChecker.verifyPredictAccess();
		if(model==null)
			throw new IllegalAccessException("Model not trained");
		if(nonconfMeasure ==null)
			throw new IllegalAccessException("No nonconformity measure set");

		// create a double array
		double[] probs = new double[2];
		double predY = svm.svm_predict_values(model, node, probs);
		// noncf is used only in the trace log below; the p-values are computed from the whole
		// probs array.
		double noncf = probs[0]; //new nonconformity score for record.


		// get pvalues for all possible classes:
		double [] p_vals = new double[numClasses]; //pvalues for all possible classes
		// alphas must hold one sorted list per class, indexed by class label, as built by train or
		// readAlphas.
		for(int i = 0;i<numClasses;i++){
			//see nonconformitymeasure
			p_vals[i] = nonconfMeasure.calculatePvalue(alphas.get(i), i, probs);
		}

		// Reads p_vals[1], so this line throws when numClasses is below 2.
		logger.trace("pred="+predY+"  noncf="+noncf+"  p-values=["+p_vals[0]+","+p_vals[1]+"]");

		return p_vals;
	}


	@Override
	public void train(DataSplit ds) {
		logger.debug("Training libsvm model...");

		// The problem is built from the same DataSplit later used for calibration.
		svm_problem problem = LibLinearUtils.createProblem(ds);


		logger.debug("Finished setting up the LibSVM training problem");

		model = svm.svm_train(problem, parameters);

		logger.debug("Finished training the y-model");

		//
		// Select calibration set
		//

		//calibration set = the calibration part of the split (getRecords)
		alphas = new ArrayList<List<Double>>(); //one list per class with the nonconformity scores of that class

		// numClasses must already be set, and every record label must lie in 0..numClasses-1, or
		// the add below goes out of range.
		for (int i=0; i < numClasses; i++){
			//initial capacity of two thirds of the number of records
			alphas.add(new ArrayList<Double>( (2 * ds.getRecords().size() /3)) );
		}

		//compute the nonconformity scores
		List<svm_node[]> xs = LibLinearUtils.toSvmNodes(ds.getRecords());
		for (int i = 0; i < ds.getRecords().size(); i++) {
			//getting features for data point
			svm_node[] nodes = xs.get(i);

			//decision values for the data point
			double [] probs = new double[numClasses];
			// svm_predict_values fills the decision values in place; the returned label is not
			// used here.
			svm.svm_predict_values(model, nodes, probs);
			int actual_class_lbl = (int) ds.getRecords().get(i).getLabel(); //label of data point

			//actual_class_lbl is the label
			alphas.get(actual_class_lbl).add(nonconfMeasure.calculateNonconfValue(actual_class_lbl, probs));

		}

		//sort list criterion:
		for (List<Double> list_tmp : alphas){
			// Each list is sorted ascending so p-values can be computed against ordered scores.
			Collections.sort(list_tmp);
		}

		logger.debug("nonconf scores computed");

		numObservations = ds.getNumObservations();

		logger.debug("Used "+numObservations+" records when training the ICP model");

		logger.debug("libSVM classification training finished.");

	}

	@Override
	protected final void saveModel(OutputStream modelOutput, OutputStream alphaOutput, OutputStream nonconfOutput) throws IOException, InvalidLicenseException {
		LicenseChecker.verifySaveAccess();
		LibLinearUtils.writeModel(model, modelOutput);
		logger.debug("Wrote model to stream");

		NonConformityUtils.saveNonconfMeasureToStream(nonconfOutput, nonconfMeasure);
		logger.debug("Wrote nonconformity-measure to stream");

		super.writeAlphas(alphaOutput);
		logger.debug("Wrote nonconforimity lists to stream");

	}

	@Override
	protected final void loadModel(InputStream modelStream, InputStream modelAlphas, InputStream modelNonconfMeasure) throws IOException, IllegalArgumentException {
		////// load and version and SVM model
		try {
			// A stream that does not parse as a LibSVM model is reported as a likely LibLinear
			// file.
			model = LibLinearUtils.readSvmModel(modelStream);
			logger.debug("loaded model");
		} catch (IllegalArgumentException iae) {
			logger.debug("Could not load a LibSVM model from given file, it might be a LibLinear file (model)");
			throw new IllegalArgumentException("Could not load a LibSVM model from given file, it might be a LibLinear file");
		}

		/////// NC MEASURE

		try {
			// A null result is accepted, but predict then rejects the model with
			// IllegalAccessException.
			nonconfMeasure = NonConformityUtils.loadNonconfClassificationMeasure(modelNonconfMeasure);
			if (nonconfMeasure != null)  {
				logger.debug("Loaded nonconfMeasure");
			}
		} catch (IllegalArgumentException iae) {
			logger.debug("Could not load a nonconformity measure from the given file");
			throw new IllegalArgumentException("Could not load a nonconformity measure from the given file, is this an old model?");
		}

		// LOAD alphas
		try {
			// The alpha read fails with IOException when the stream does not hold per-class lists;
			// this is rethrown as IllegalArgumentException.
			super.readAlphas(modelAlphas);
			logger.debug("loaded nonconformity lists");

		} catch (IOException ioe) {
			logger.debug("Could not load nonconformities from stream, this might not be a classification model?");
			throw new IllegalArgumentException("Could not load nonconformity lists from stream, this might not be a classification model?");
		}
	}

	@Override
	public String getICPInfo() {
		return "LibSVM Classification";
	}

	@Override
	public JSONObject getProperties() {
		JSONObject object = super.getProperties();
		object.put("isClassification",true);
		object.put("impl", "libsvm");
		object.put("SVM_GAMMA", gamma);
		// Throws NullPointerException if no nonconformity measure is set.
		object.put("nonconf.measure.info", nonconfMeasure.getInfo());
		object.put("num.observations", numObservations);
		return object;
	}

	@Override
	public final AbstractICPModel copy() {
		// The trained model and alphas are not copied, so the copy must be trained or loaded
		// before it can predict.
		LibSvmClassificationICP icp = new LibSvmClassificationICP(this.svmC,this.gamma,this.epsilon,this.svmP,this.nonconfMeasure);
		// Copies the parameters so that changing the copy's settings does not change this
		// instance.
		if(parameters!=null)
			icp.parameters = LibLinearUtils.copyParameters(parameters);
		icp.setStepsize(getStepsize());
		icp.numObservations = this.numObservations;
		return icp;
	}

	@Override
	public final Object getModel() {
		return model;
	}

	static {
		// Static and shared by all libsvm users in the JVM, so this turns off libsvm's output
		// everywhere, not only for this class.
		svm.svm_set_print_string_function(new svm_print_interface() {
			public final void print(final String s) {
			} // Disables svm output
		});
	}

}

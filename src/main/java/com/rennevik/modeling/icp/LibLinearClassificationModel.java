package com.rennevik.modeling.icp;

import com.rennevik.modeling.ICPDataset;
import com.rennevik.modeling.LibLinearLock;
import com.rennevik.modeling.LibLinearSolverType;
import com.rennevik.modeling.data.FeatureConverter;
import com.rennevik.modeling.data.ISparseFeature;
import com.rennevik.modeling.nonconf.INonconfMeasureClassification;
import com.rennevik.modeling.nonconf.NonConformityUtils;
import com.rennevik.modeling.nonconf.NonconfMeasureFactory;
import com.rennevik.modeling.support.access.AccessGuard;

import de.bwaldvogel.liblinear.Feature;
import de.bwaldvogel.liblinear.FeatureNode;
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

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ICP classifier backed by liblinear; keeps one sorted list of calibration nonconformity scores
 * per class, indexed by class label.
 */
public class LibLinearClassificationModel extends AbstractIcpModel {
	private static final Logger	logger		= LoggerFactory.getLogger(LibLinearClassificationModel.class);

	private Parameter parameter;
	private Model		   model;
	
	/**
	 * Instantiate a new {@link LibLinearClassificationModel} model with default values.
	 */
	public LibLinearClassificationModel() {
		this(50.0, 0.001, 0.1, NonconfMeasureFactory.getDefaultClassification());
	}

	

	@Override
	public void setC(double c) throws IllegalArgumentException {
		// Zero is accepted; only negative costs are rejected, and the field is left unchanged when
		// they are.
		if (c < 0) {
			throw new IllegalArgumentException("SVM parameter 'cost' must be >= 0");
		}
		this.c = c;
		// The field and the liblinear Parameter are both updated so that copy() and training see
		// the same cost.
		parameter.setC(c);
	}

	@Override
	public void setP(double p) throws IllegalArgumentException {
		if (p < 0) {
			throw new IllegalArgumentException("SVM parameter 'p' must be >= 0");
		}
		this.p = p;
		parameter.setP(p);
	}

	@Override
	public double getGamma() {
		// A linear model has no kernel width, so NaN is returned rather than a number that could
		// be mistaken for a setting.
		return Double.NaN;
	}

	@Override
	public void setGamma(double gamma) {
		// Linear SVM, no gamma value
	}

	@Override
	public void setEpsilon(double epsilon) throws IllegalArgumentException {
		if (epsilon < 0) {
			throw new IllegalArgumentException("SVM parameter 'epsilon' must be >= 0");
		}
		this.eps = epsilon;
		parameter.setEps(epsilon);
	}

	@Override
	public Parameter getLibLinearParameters() {
		return parameter;
	}

	@Override
	public void setLibLinearParameters(Parameter params) {
		// Replaces the parameter object itself, so later setC/setP/setEpsilon calls mutate the
		// caller's instance.
		this.parameter = params;
		this.c = params.getC();
		this.p = params.getP();
		this.eps = params.getEps();
	}	

	/**
	 * Private constructor to build the {@link LibLinearClassificationModel}
	 * 
	 * @param c        Cost of constant 'c' in the liblinear model, default
	 *                 50
	 * @param epsilon  Tolerance of termination criterion, default 0.001
	 * @param p        Insensitive loss parameter, default 0.1
	 * @param nonconfMeasureClassification {@link INonconfMeasureClassification} to use for
	 *                 calculating nonconformity
	 */
    private LibLinearClassificationModel(double c, double epsilon, double p, INonconfMeasureClassification nonconfMeasureClassification) {
    	this.c = c;
    	this.eps = epsilon;
    	this.p = p;
    	this.nonconfMeasureClassification = nonconfMeasureClassification;
    	// The Parameter is built from the same c, epsilon and p so that the fields and liblinear
    	// agree from the start.
    	this.parameter = new Parameter(LibLinearSolverType.CLASSIFICATION, c, epsilon, p);
    	Linear.setDebugOutput(null); // silence liblinear's own output
    }

    /**
     * Final method to implements the predict method
     * of the underlying {@link AbstractIcpModel} class
     *
     * @return 每个类别的p-value
     * @throws RuntimeException 如果未设置nonconformity measure
     */
    @Override
	public final double[] computePValues(ISparseFeature[] numFeatures) {
    	// Checked before any work so that no lock is taken when the measure is missing.
    	if (nonconfMeasureClassification == null)	throw new RuntimeException("No nonconformity measure set");

    	// Converting the 'ISparseFeature[]' to 'FeatureNode[]' since that is what the predict method of the model accepts
    	Feature[] data = new FeatureNode[numFeatures.length];
    	for (int i = 0; i < numFeatures.length; i++) {
    		data[i] = FeatureConverter.of(numFeatures[i]).toFeature();
    	}

    	// Predicting
    	logger.trace("Requiring LibLinear-lock");
    	// Prediction and p-value computation run under the shared liblinear lock, which is
    	// released in the finally block even if anything in between throws.
    	LibLinearLock.lock();
    	try {
    	// Two decision values are read back; only index 0 is logged as the nonconformity, and the
    	// full vector is passed to the measure.
    	double[] predictionVector = new double[2];
    	double prediction = Linear.predictValues(model, data, predictionVector);
    	double nonconformity = predictionVector[0];
    	double[] pValues = new double[numClasses];
    	for (int k = 0; k < numClasses; k++) {
            // Each class k is scored against its own sorted calibration list, so nonconformities
            // must hold numClasses lists in label order.
            pValues[k] = nonconfMeasureClassification.calculatePvalue(
                    nonconformities.get(k), k, predictionVector);
    	}
		// The message reads pValues[0] and pValues[1], so it assumes at least two classes.
		logger.trace("pred=" + prediction + "  noncf=" + nonconformity + "  p-values=[" + pValues[0] + "," + pValues[1] + "]");
		return pValues;
    	} finally {
    	logger.trace("Releasing LibLinear-lock");
    	LibLinearLock.unlock();
    	}
	}

	    /**
	     * 用给定的{@link ICPDataset}数据集训练LibLinear模型
	     * @see ICPDataset
	     *
	     * @param dataset 用于训练模型的输入数据集
	     */
    @Override
	public void train(ICPDataset dataset) {
		logger.debug("Training liblinear model...");

		logger.trace("Requiring LibLinear-lock");
		// The lock is held through training and calibration scoring; resetRandom inside it makes
		// repeated training with the same data reproducible.
		LibLinearLock.lock();
		try {
		Linear.resetRandom();

		// Get the LibLinear training problem and train an LibLinear model from it
		Problem libLinearProblem = LibLinearUtils.createTrainingProblem(dataset);
		logger.debug("Finished setting up the LibLinear training problem");

		model = Linear.train(libLinearProblem, parameter);
		logger.debug("Finished training the y-model");

		// Calculate nonconformity scores
		double nonconformityScore;
		// Lists are rebuilt on every call, so retraining discards earlier calibration scores
		// instead of appending to them.
		nonconformities = new ArrayList<List<Double>>();
		for (int i = 0; i < numClasses; i++)
			nonconformities.add(new ArrayList<Double>(2 * dataset.getCalibrationFeatures().size() / 3));

		List<Feature[]> numericalFeatures = LibLinearUtils.toFeatureArrays(dataset.getCalibrationFeatures());
		for (int i = 0; i < dataset.getCalibrationFeatures().size(); i++) {
			Feature[] node = numericalFeatures.get(i);
			double[] prediction = new double[2]; // Used to retrieve score for nonconformity
			Linear.predictValues(model, node, prediction);
			// The label is used directly as a list index, so labels must lie in 0..numClasses-1 or
			// get() throws.
			int correctClass = dataset.getCalibrationLabels().get(i).intValue();
			nonconformityScore = nonconfMeasureClassification.calculateNonconfValue(correctClass, prediction);
			nonconformities.get(correctClass).add(nonconformityScore);
		}

		} finally {
		logger.trace("Releasing LibLinear-lock");
		LibLinearLock.unlock();
		}

		// Sorting runs after the unlock because it touches only this object's lists; p-value
		// lookup relies on ascending order.
		for (List<Double> group : nonconformities) {
			Collections.sort(group);
		}
		logger.debug("nonconf scores computed");

		// Finishing up
		numObservations = dataset.getNumRecords();
		logger.debug("Used " + numObservations
				+ " records when training the ICP model");
		logger.debug("LibLinear classification training finished.");
	}
	
    @Override
	public final void writeModel(OutputStream modelStream, OutputStream nonconformitiesStream, OutputStream ncMeasureStream)
			throws IOException, IllegalAccessException {
		// Write access is checked before anything reaches the streams.
		AccessGuard.check();
		// Save the model
		LibLinearUtils.saveModel(this.model, modelStream);
		logger.debug("Wrote model to stream");
		// Save the nonconformity measure to the stream
		NonConformityUtils.saveNonconfMeasureToStream(ncMeasureStream, this.nonconfMeasureClassification);
		logger.debug("Wrote nonconformity-measure to stream");
		// Save the nonconformity lists to the stream
		super.writeNonconformities(nonconformitiesStream);
		logger.debug("Wrote nonconforimity lists to stream");
	}

    @Override
	public final void readModel(InputStream modelStream, InputStream nonconfListsStream, InputStream ncMeasureStream) throws IOException {
		// Load the model
		try {
			// A parse failure is rethrown with a hint that the file may be a LibSVM model; the
			// original exception is not chained.
			this.model = LibLinearUtils.loadModel(modelStream);
			logger.debug("loaded model");
		} catch (IllegalArgumentException iae1) {
			logger.debug("Could not load a LibLinear model from given file, it might be a LibSVM file (model)");
			throw new IllegalArgumentException("Could not load a LibLinear model from given file, it might be a LibSVM file");
		}
		// Load the nonconformity measure
		try {
			this.nonconfMeasureClassification = NonConformityUtils.loadNonconfClassificationMeasure(ncMeasureStream);
			// A null measure is kept without error, so computePValues will later throw until a
			// measure is set.
			if (this.nonconfMeasureClassification != null)
				logger.debug("Loaded nonconfMeasure");
		} catch (IllegalArgumentException iae1) {
			logger.debug("Could not load a nonconformity measure from the given file");
			throw new IllegalArgumentException("Could not load a nonconformity measure from the given file, is this an old model?");
		}
		// Load nonconformity lists
		try {
			super.readNonconformities(nonconfListsStream);
			logger.debug("loaded nonconformity lists");
		} catch (IOException ex) {
			logger.debug("Could not load nonconformities from stream, this might not be a classification model?");
			// An IOException here becomes an IllegalArgumentException, so callers see one
			// exception type for bad content.
			throw new IllegalArgumentException("Could not load nonconformity lists from stream, this might not be a classification model?");
		}
	}

    @Override
	public String getICPInfo() {
		return "LibLinear Classification";
	}

    @SuppressWarnings("unchecked")
	@Override
	public JSONObject getProperties() {
		JSONObject infoObj = super.getProperties();
		infoObj.put("isClassification", true);
		infoObj.put("impl", "liblinear");
		infoObj.put("nonconf.measure.info", nonconfMeasureClassification.getInfo());
		infoObj.put("num.observations", numObservations);
		return infoObj;
	}

    /**
     * 从当前的{@link LibLinearClassificationModel}中创建一个拷贝<br>
     *
     * 拷贝包含参数、步长和观测数量，并使用相同的nonconformity measure；已训练的模型和nonconformities列表不会被复制
     *
     * @return 当前{@link LibLinearClassificationModel}的拷贝
     */
     @Override
    public final AbstractIcpModel copy() {
    	 // The trained model and nonconformity lists are not carried over; the copy must be
    	 // trained before predicting.
    	 LibLinearClassificationModel newModel = new LibLinearClassificationModel(this.c, this.eps, this.p, this.nonconfMeasureClassification);

    	 // Copy the parameter model, if one has been set
    	 if (this.parameter != null) {
    		 // The parameter is copied rather than shared so that setters on the copy leave the
    		 // original untouched.
    		 newModel.parameter = LibLinearUtils.copyParameter(this.parameter);
    	 }

    	 newModel.setStepsize(this.getStepsize());
    	 newModel.numObservations = this.numObservations;
    	 return newModel;
    }
}

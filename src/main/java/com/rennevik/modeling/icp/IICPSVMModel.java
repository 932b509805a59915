package com.rennevik.modeling.icp;

import de.bwaldvogel.liblinear.Parameter;

import libsvm.svm_parameter;

import org.json.simple.JSONObject;

/**
 * Base for SVM-backed ICP models; holds the common hyperparameters, while the library-specific
 * parameter accessors throw unless a subclass overrides them.
 */
public abstract class IICPSVMModel implements IICPModel {
	// Public interface for SVM models
	protected double cost;
	protected double tubeWidth;
	protected double tolerance;
	protected double stepsize = 1d;

	/**
	 * These defaults are what a subclass starts with until setC, setP or setEpsilon is called;
	 * stepsize defaults to 1 from its field initializer.
	 */
	protected IICPSVMModel() {
		// Default parameters
		this.cost = 50;
		this.tubeWidth = 0.1;
		this.tolerance = 0.001;
	}

	/**
	 * Sets the cost (penalty) parameter of the SVM.
	 * 
	 * @param C
	 *            the penalty parameter of the error term.
	 * @throws IllegalArgumentException
	 *             if C is not accepted
	 */
	public abstract void setC(double C) throws IllegalArgumentException;

	/**
	 * Sets the insensitive loss margin (or insensitiveness zone) parameter of
	 * the SVR model.
	 * 
	 * @param p
	 *            the epsilon-insensitive loss function width.
	 * @throws IllegalArgumentException
	 *             if p is not accepted
	 */
	public abstract void setP(double p) throws IllegalArgumentException;

	/**
	 * Sets the gamma parameter of the Radial Basis Function.
	 * 
	 * @param gamma
	 *            the gamma parameter of the RBF Kernel.
	 * @throws IllegalArgumentException
	 *             if gamma is not accepted
	 */
	public abstract void setGamma(double gamma) throws IllegalArgumentException;

	/**
	 * Gets the gamma parameter of the Radial Basis Function.
	 * 
	 * @return the gamma parameter of the RBF Kernel.
	 */
	public abstract double getGamma();

	/**
	 * Sets the tolerance (or convergence, or epsilon) of the iterative
	 * training algorithm.
	 * 
	 * @param e
	 *            the tolerance
	 * @throws IllegalArgumentException
	 *             if e is not accepted
	 */
	public abstract void setEpsilon(double e) throws IllegalArgumentException;

	public double getC() {
		return cost;
	}

	public double getP() {
		return tubeWidth;
	}

	public double getEpsilon() {
		return tolerance;
	}

	public double getStepsize() {
		return stepsize;
	}

	public void setStepsize(double stepsize) {
		this.stepsize = stepsize;
	}

	// LibLinear Parameters
	public de.bwaldvogel.liblinear.Parameter getLibLinearParameters()
			throws IllegalAccessException {
		// The default refuses access, so only a LibLinear subclass that overrides this method can
		// return parameters.
		throw new IllegalAccessException(
				"The ICP implementation is not a LibLinear implementation");
	}

	public void setLibLinearParameters(de.bwaldvogel.liblinear.Parameter parameters)
			throws IllegalAccessException {
		throw new IllegalAccessException(
				"The ICP implementation is not a LibLinear implementation");
	}

	// libsvm Parameters

	/**
	 * Gets the libsvm parameter object from current settings. Throws an
	 * IllegalAccessException in case the implementation is not a libsvm
	 * implementation
	 * 
	 * @throws IllegalAccessException
	 */
	public svm_parameter getSVMParameters() throws IllegalAccessException {
		throw new IllegalAccessException(
				"The ICP implementation is not a LibSVM implementation");
	}

	/**
	 * Sets the libsvm parameter object for the fitting of the svm model.
	 * Throws an IllegalAccessException in case the implementation is not a
	 * libsvm implementation
	 * 
	 * @throws IllegalAccessException
	 */
	public void setSVMParameters(svm_parameter parameters)
			throws IllegalAccessException {
		throw new IllegalAccessException(
				"The ICP implementation is not a LibSVM implementation");
	}

	/**
	 * The keys SVM_C, SVM_P, SVM_EPSILON and SVM_STEPSIZE are what consumers of the properties
	 * read, so renaming one changes the exposed format. Subclasses can extend the returned object.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public JSONObject getProperties() {
		JSONObject properties = new JSONObject();
		properties.put("SVM_C", this.cost);
		properties.put("SVM_P", this.tubeWidth);
		properties.put("SVM_EPSILON", this.tolerance);
		properties.put("SVM_STEPSIZE", this.stepsize);

		return properties;
	}

}

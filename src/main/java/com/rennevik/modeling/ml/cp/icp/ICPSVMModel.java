/*
 * Abstract base for ICP models built on an SVM, holding the C, P, epsilon and step-size
 * hyperparameters with their defaults. Subclasses supply the setters for C, P and epsilon, and
 * gamma is left entirely to them. Parameter access for LibLinear and LibSVM throws by default, so
 * a subclass must override the matching pair to allow it.
 */
package com.rennevik.modeling.ml.cp.icp;

import de.bwaldvogel.liblinear.Parameter;

import libsvm.svm_parameter;

import org.json.simple.JSONObject;

public abstract class ICPSVMModel
	implements ICPModel
{
	protected double svmC;
	protected double svmP;
	protected double epsilon;
	/**
	 * Unlike the other three values, this default is set at the field rather than in the
	 * constructor, and its setter is concrete.
	 */
	protected double stepsize = 1.0D;

	/**
	 * Defaults are C=50, P=0.1 and epsilon=0.001. Subclasses start from these values until they
	 * call their setters.
	 */
	protected ICPSVMModel()
	{
		this.svmC = 50.0D;
		this.svmP = 0.1D;
		this.epsilon = 0.001D;
	}

	public abstract void setC(double paramDouble);

	public abstract void setP(double paramDouble);

	/**
	 * There is no gamma field in this class, so both accessors are abstract.
	 */
	public abstract void setGamma(double paramDouble);

	public abstract double getGamma();

	public abstract void setEpsilon(double paramDouble);

	public double getC()
	{
		return this.svmC;
	}

	public double getP()
	{
		return this.svmP;
	}

	public double getEpsilon()
	{
		return this.epsilon;
	}

	public double getStepsize()
	{
		return this.stepsize;
	}

	public void setStepsize(double s)
	{
		this.stepsize = s;
	}

	/**
	 * Fails with IllegalAccessException unless a subclass overrides it, so callers must be ready
	 * to catch it on models that do not use LibLinear.
	 */
	public Parameter getLibLinearParameters()
		throws IllegalAccessException
	{
		throw new IllegalAccessException("The ICP implementation is not a LibLinear implementation");
	}

	public void setLibLinearParameters(Parameter p)
		throws IllegalAccessException
	{
		throw new IllegalAccessException("The ICP implementation is not a LibLinear implementation");
	}

	/**
	 * Behaves like the LibLinear accessors, rejecting access unless a LibSVM-backed subclass
	 * overrides it.
	 */
	public svm_parameter getSVMParameters()
		throws IllegalAccessException
	{
		throw new IllegalAccessException("The ICP implementation is not a LibSVM implementation");
	}

	public void setSVMParameters(svm_parameter p)
		throws IllegalAccessException
	{
		throw new IllegalAccessException("The ICP implementation is not a LibSVM implementation");
	}

	/**
	 * Writes the four values held here under SVM_C, SVM_P, SVM_EPSILON and SVM_STEPSIZE. Gamma is
	 * not included because it is not stored in this class.
	 */
	@Override
	public JSONObject getProperties()
	{
		JSONObject props = new JSONObject();
		props.put("SVM_C", Double.valueOf(this.svmC));
		props.put("SVM_P", Double.valueOf(this.svmP));
		props.put("SVM_EPSILON", Double.valueOf(this.epsilon));
		props.put("SVM_STEPSIZE", Double.valueOf(this.stepsize));

		return props;
	}
}

/*
 * Holds the SVM hyperparameters C, P and epsilon and the finite-difference stepsize for SVM TCP
 * models, with getters, setters and a JSON property view. copy and clone both delegate to
 * copyModel, which returns null unless it is overridden. The LibLinear parameter accessors throw
 * IllegalAccessException unless they are overridden.
 */
package com.rennevik.modeling.ml.cp.tcp;

import de.bwaldvogel.liblinear.Parameter;

import org.json.simple.JSONObject;

/**
 * A base class to hold common SVM information for the SVM TCP implementations.
 * */
public abstract class TCPSVMModel implements TCPModel {
    protected double C = 50.0;
    protected double P = 0.1;
    protected double epsilon = 0.001;
    /**
     * The step added to one feature at a time when calculateGradient differentiates numerically;
     * the default is 1.0.
     */
    protected double stepsize = 1.0;

    /**
     * Base constructor for TCPSVMModel.
     */
    protected TCPSVMModel() {
        // Do nothing
    }


    /**
     * Keys are SVM_C, SVM_P, SVM_EPSILON and SVM_STEPSIZE; subclasses add their own entries to
     * this object.
     */
    @Override
    public JSONObject getProperties() {
        JSONObject prop = new JSONObject();
        prop.put("SVM_C", C);
        prop.put("SVM_P", P);
        prop.put("SVM_EPSILON", epsilon);
        prop.put("SVM_STEPSIZE", stepsize);
        return prop;
    }


    /**
     * Returns null here, so copy and clone also return null unless this method is overridden.
     */
    public TCPSVMModel copyModel() {
        return null;
    }



    public Parameter getLibLinearParameters() throws IllegalAccessException {
        throw new IllegalAccessException("The TCP implementation is not a LibLinear implementation");
    }


    public void setLibLinearParameters(Parameter parameters) throws IllegalAccessException {
        throw new IllegalAccessException("The TCP implementation is not a LibLinear implementation");
    }



    public double getC() {
        return C;
    }


    public void setC(double c) {
        C = c;
    }



    public double getP() {
        return P;
    }


    public void setP(double p) {
        P = p;
    }


    public double getEpsilon() {
        return epsilon;
    }


    public void setEpsilon(double epsilon) {
        this.epsilon = epsilon;
    }


    public double getStepsize() {
        return stepsize;
    }


    public void setStepsize(double stepsize) {
        this.stepsize = stepsize;
    }


    @Override
    public Object clone() throws CloneNotSupportedException {
        return copyModel();
    }


    @Override
    public TCPModel copy() {
        return copyModel();
    }



}

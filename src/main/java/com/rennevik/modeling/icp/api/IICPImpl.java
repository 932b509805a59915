/*
 * Declares the settings an implementation exposes: five double parameters with getter and setter
 * pairs, a descriptive string, and whole parameter objects for both liblinear and libsvm.
 */
package com.rennevik.modeling.icp.api;

import de.bwaldvogel.liblinear.Parameter;

import libsvm.svm_parameter;

public interface IICPImpl {

    public String getICPInfo();

    /*
     * Returns the C parameter
     *
     */
    public double getC();

    /*
     * Sets the C parameter
     *
     */
    public void setC(double C);

    public double getP();

    public void setP(double P);

    public double getGamma();

    public void setGamma(double gamma);

    public double getEpsilon();

    public void setEpsilon(double epsilon);

    public double getStepsize();

    public void setStepsize(double stepsize);

    /**
     * Only the four whole-object accessors declare the checked IllegalAccessException, so their
     * callers must catch or propagate it, while the scalar accessors need neither.
     */
    public Parameter getLibLinearParameters() throws IllegalAccessException;

    public void setLibLinearParameters(Parameter libLinearParameters)
            throws IllegalAccessException;

    public svm_parameter getSVMParameters() throws IllegalAccessException;

    public void setSVMParameters(svm_parameter svmParameters)
            throws IllegalAccessException;
}

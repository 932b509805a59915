/*
 * Declares the settings of an implementation: four double parameters with getter and setter pairs,
 * a descriptive string, and a liblinear Parameter object. Unlike IICPImpl, it has no gamma
 * accessor and no libsvm parameters.
 */
package com.rennevik.modeling.tcp.api;

import de.bwaldvogel.liblinear.Parameter;

public interface ITCPImpl {

    public String getTCPInfo();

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

    public double getEpsilon();

    public void setEpsilon(double epsilon);

    public double getStepsize();

    public void setStepsize(double stepsize);

    /**
     * Only these two whole-object accessors declare the checked IllegalAccessException.
     */
    public Parameter getLibLinearParameters() throws IllegalAccessException;

    public void setLibLinearParameters(Parameter libLinearParameters)
            throws IllegalAccessException;

}

/*
 * Bundles a signature string with per-atom values and a height, plus either class p-values or a
 * predicted value. The constructor chosen fixes isClassification, toString prints p-values or
 * y_hat accordingly, and isRegression simply returns the negation.
 */
package com.rennevik.modeling;

import java.util.Map;

public class SignificantSignature {
	
	private String signature; 
	private double[] pvals; 
	private double y_hat;
	private Map<Integer, Double> atomValues;
	private int height;
	private boolean isClassification;
	
	
	public boolean isClassification() {
		return isClassification;
	}

	public boolean isRegression() {
		return !isClassification;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public Map<Integer, Double> getAtomValues() {
		return atomValues;
	}

	public void setAtomValues(Map<Integer, Double> atomValues) {
		this.atomValues = atomValues;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	/**
	 * Classification form; y_hat stays at its default of 0.0. height is an Integer unboxed into an
	 * int field, so passing null throws NullPointerException.
	 */
	public SignificantSignature(String signature, 
			double[] pvals, 
			Map<Integer, Double> atomValues, 
			Integer height) {
		
		this.atomValues = atomValues;
		this.signature = signature;
		this.pvals = pvals;
		this.height = height;
		this.isClassification = true;
	}
        
        /**
         * Regression form; pvals stays null, so getPvals returns null, and a null height also
         * throws NullPointerException on unboxing.
         */
        public SignificantSignature(String signature, 
                        double y_hat, 
                        Map<Integer, Double> atomValues, 
                        Integer height) {
	
                this.atomValues = atomValues;
                this.signature = signature;
                this.y_hat = y_hat;
	
                this.height = height;
                this.isClassification = false;
                
        }

	@Override
	public String toString() {
                if (isClassification) {
                    // Prints only the first two p-values and needs at least two of them.
                    return "SignificantSignature [signature=" + signature + ", pvals=[" + pvals[0] + "," +  pvals[1] + "], atomValues=" + atomValues +", height=" + height + "]";
                } else {
                    return "SignificantSignature [signature=" + signature + ", y_hat=" + y_hat + ", atomValues=" + atomValues +", height=" + height + "]";
                }
	}
	
	
	

	public double[] getPvals() {
		return pvals;
	}

	public void setPvals(double[] pvals) {
		this.pvals = pvals;
	}

}

package com.rennevik.modeling.cheminf;

import java.util.Map;

/**
 * Result of a significant-signature prediction for one molecule. The constructor that is called
 * fixes the mode: the double[] form sets classification, and the double form sets regression. Only
 * the field that belongs to that mode is filled; the other keeps its default, so pvals stays null
 * for regression and y_hat stays 0.0 for classification. No setter changes the mode afterward.
 */
public class SignificantSignature {

	/**
	 * Predicted signature
	 */
	private String signature;
	
	/**
	 * P-values of prediction probability <br>
	 * pvals[0] - probability to belong class 0 <br>
	 * pvals[1] - probability to belong class 1
	 */
	private double[] pvals;
	
	/**
	 * Predicted value in case of regression problem.
	 */
	private double y_hat;
	
	/**
	 * Importance of each atom in making prediction.
	 */
	private Map<Integer, Double> atomValues;
	
	/**
	 * Atom values in significant signature
	 */
	private Map<Integer, Integer> atomValuesSignificantSignature;
	
	/**
	 * Height of significant signature
	 */
	private int height;
	
	/**
	 * Assigned only by the constructors and never changed later, so isRegression is always its
	 * negation.
	 */
	private boolean isClassification;

	public boolean isClassification() {
		return isClassification;
	}

	public boolean isRegression() {
		if(! isClassification) {
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Returns height of significant signature
	 * @return
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Setting height of significant signature
	 * @param height
	 */
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Getting atom values for the whole molecule
	 */
	public Map<Integer, Double> getAtomValues() {
		return atomValues;
	}

	/**
	 * Setting atom values (ACVs)
	 * @param atomValues
	 */
	public void setAtomValues(Map<Integer, Double> atomValues) {
		this.atomValues = atomValues;
	}

	/**
	 * Get atom values for significant signature
	 * @return
	 */
	public Map<Integer, Integer> getAtomValuesSS() {
		return atomValuesSignificantSignature;
	}

	/**
	 * Set atom values for significant signature
	 * @param atomValuesSignificantSignature
	 */
	public void setAtomValuesSS(Map<Integer, Integer> atomValuesSignificantSignature) {
		this.atomValuesSignificantSignature = atomValuesSignificantSignature;
	}

	/**
	 * Get predicted signature
	 */
	public String getSignature() {
		return signature;
	}

	/**
	 * Set signature
	 * @param signature
	 */
	public void setSignature(String signature) {
		this.signature = signature;
	}

	/**
	 * Set signature and pvals for classification
	 * @param signature
	 * @param pvals
	 * @param atomValues
	 * @param atomValuesSignificantSignature
	 * @param height 
	 */
	public SignificantSignature(String signature, double[] pvals, Map<Integer, Double> atomValues,
			Map<Integer, Integer> atomValuesSignificantSignature, Integer height) {
		// Maps and arrays are stored by reference without copying, so later changes the caller
		// makes through its references show up here.
		this.atomValues = atomValues;
		this.atomValuesSignificantSignature = atomValuesSignificantSignature;
		this.signature = signature;
		this.pvals = pvals;
		// Passing a null Integer for height throws NullPointerException during unboxing.
		this.height = height;
		this.isClassification = true;
	}
	
	/**
	 * Set signature and predicted value for regression
	 * @param signature
	 * @param yhat
	 * @param atomValues
	 * @param atomValuesSignificantSignature
	 * @param height
	 */
	public SignificantSignature(String signature, double yhat, Map<Integer, Double> atomValues,
			Map<Integer, Integer> atomValuesSignificantSignature, Integer height) {
		this.atomValues = atomValues;
		this.atomValuesSignificantSignature = atomValuesSignificantSignature;
		this.signature = signature;
		this.y_hat = yhat;
		this.height = height;
		this.isClassification = false;
	}

	@Override
	public String toString() {
		// In classification mode this reads pvals[0] and pvals[1], so a pvals array shorter than
		// two elements throws here. Setting pvals to null through setPvals also fails here.
		if (isClassification) {
			return "SignificantSignature [signature=" + signature + ", pvals=[" + pvals[0] + "," + pvals[1]
					+ "], atomValues=" + atomValues + ", height=" + height + ", AtomValuesSignificantSignature"
					+ atomValuesSignificantSignature + "]";
		} else {
			// The regression form leaves atomValuesSignificantSignature out of the text.
			return "SignificantSignature [signature=" + signature + ", y_hat=" + y_hat
					+ ", atomValues=" + atomValues + ", height=" + height + "]";
		}
	}

	/**
	 * @return the pvals
	 */
	public double[] getPvals() {
		return pvals;
	}

	/**
	 * @param pvals the pvals to set
	 */
	public void setPvals(double[] pvals) {
		this.pvals = pvals;
	}
	
}

/*
 * Declares a model API shaped like ISignACPClassification, except that predictions return a list
 * of ACPRegressionResult for one molecule and a caller-supplied list of Double intervals. Data is
 * loaded from files, streams or an iterator, then trained with trainACP or cross-validated, and
 * the writers save model files, signatures or data. Every method declares IllegalAccessException,
 * and the predict methods add CDKException. The interface itself enforces no call order.
 */
package com.rennevik.modeling.cheminf.api;

import com.rennevik.modeling.CVResult;
import com.rennevik.modeling.Problem;
import com.rennevik.modeling.SignificantSignature;
import com.rennevik.modeling.acp.ACPRegressionResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.javatuples.Pair;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;

public interface ISignACPRegression {

	// init methods

	public abstract void loadModelFiles(File rootDirectory, int numberBins) throws IOException, IllegalAccessException;

	public abstract void loadSignatures(InputStream is) throws IOException, IllegalAccessException;

	public abstract void fromPrecomputed(InputStream features, InputStream labels) throws IOException, IllegalAccessException;

	/**
	 * Unlike the classification loaders, no feature-name list is passed here, only the target
	 * property.
	 */
	public abstract void fromChemFile(File file, String targetProperty) throws IllegalArgumentException, IllegalAccessException, IOException;

	/**
	 * Each iterator element pairs a molecule with a Double value.
	 */
	public abstract void fromMolsIterator(Iterator<Pair<IAtomContainer, Double>> predictionDatasetIterator) throws IllegalArgumentException,
			IllegalAccessException;

	// training methods

	public abstract void trainACP(double split_ratio, int seed) throws IllegalAccessException, IllegalArgumentException;

	public abstract CVResult cross_validate(int n_folds, double split_ratio) throws IllegalAccessException;

	// test methods

	public abstract List<ACPRegressionResult> predict(IAtomContainer mol, List<Double> intervals) throws CDKException, IllegalAccessException;

	/**
	 * Has the same parameters and return type as predict, so a call that mixes up the two still
	 * compiles.
	 */
	public abstract List<ACPRegressionResult> predictDistances(IAtomContainer mol, List<Double> intervals) throws CDKException, IllegalAccessException;

	public abstract SignificantSignature predictSignificantSignature(IAtomContainer mol) throws CDKException, IllegalAccessException;

	// feeders

	public abstract Problem getProblem() throws IllegalAccessException;

	// writers

	public abstract void writeModelFiles(File outDir, boolean createDir) throws IOException, IllegalAccessException;

	/**
	 * Takes only the output directory; the plain writeModelFiles also takes a boolean.
	 */
	public abstract void writeModelFilesEncrypted(File outDir) throws IOException, IllegalAccessException;

	public abstract void writeSignatures(OutputStream os, boolean compress) throws IOException, IllegalAccessException;

	public abstract void writeSignaturesEncrypted(OutputStream os) throws IOException, IllegalAccessException;

	/**
	 * Writes to one stream, while fromPrecomputed reads features and labels from two separate
	 * streams.
	 */
	public abstract void writeData(OutputStream os, boolean compress) throws IOException, IllegalAccessException;

	public abstract void writeDataEncrypted(OutputStream os) throws IOException, IllegalAccessException;
}

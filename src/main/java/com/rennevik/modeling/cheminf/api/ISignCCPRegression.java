/*
 * Declares a model API over molecules that loads data, trains with trainCCP, and predicts lists of
 * ACPRegressionResult for a given list of Double intervals. It also cross-validates into a
 * CVResult and writes model files, signatures and data. Every method declares
 * IllegalAccessException, and the predict methods also declare CDKException. The interface itself
 * fixes no call order.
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

public interface ISignCCPRegression {

	/**
	 * Parameter order follows the sibling interfaces, which name the first stream features and the
	 * second labels.
	 */
	public abstract void fromPrecomputed(InputStream is, InputStream is2)
			throws IOException, IllegalAccessException;

	/**
	 * Takes only the target property name beside the file, as in the ACP regression interface.
	 */
	public abstract void fromChemFile(File suppl, String targetProperty) throws IllegalArgumentException, IOException, IllegalAccessException;

	public abstract void fromMolsIterator(Iterator<Pair<IAtomContainer, Double>> it)
			throws IllegalArgumentException, IllegalAccessException;

	public abstract void loadModelFiles(File inputLocation, int numberBins)
			throws IOException, IllegalAccessException;

	public abstract void loadSignatures(InputStream is) throws IOException, IllegalAccessException;

	/**
	 * Declares only IllegalAccessException, whereas trainCCP in the classification interface also
	 * declares IllegalArgumentException.
	 */
	public abstract void trainCCP(int seed) throws IllegalAccessException;

	public abstract List<ACPRegressionResult> predict(IAtomContainer mol, List<Double> intervals)
			throws CDKException, IllegalAccessException;

	/**
	 * Same parameters and return type as predict, so a swapped call still compiles.
	 */
	public abstract List<ACPRegressionResult> predictDistances(IAtomContainer mol, List<Double> intervals)
			throws CDKException, IllegalAccessException;

	public abstract SignificantSignature predictSignificantSignature(IAtomContainer mol)
			throws CDKException, IllegalAccessException;

	public abstract CVResult cross_validate(int k, double significance)
			throws IllegalAccessException;

	public abstract Problem getProblem() throws IllegalAccessException;

	public abstract void writeModelFiles(File outDir, boolean createDir)
			throws IOException, IllegalAccessException;

	/**
	 * Takes no boolean, unlike writeModelFiles.
	 */
	public abstract void writeModelFilesEncrypted(File outDir) throws IOException, IllegalAccessException;

	public abstract void writeSignatures(OutputStream os, boolean compress)
			throws IOException, IllegalAccessException;

	public abstract void writeSignaturesEncrypted(OutputStream os)
			throws IOException, IllegalAccessException;

	public abstract void writeData(OutputStream os, boolean compress) throws IOException, IllegalAccessException;

	public abstract void writeDataEncrypted(OutputStream os)
			throws IOException, IllegalAccessException;
}

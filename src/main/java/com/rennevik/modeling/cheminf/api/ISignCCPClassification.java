/*
 * Declares a model API over molecules that trains with trainCCP, which takes only an int seed,
 * unlike trainACP's split ratio plus seed. Data comes in through a chemical file, a molecule
 * iterator, precomputed feature and label streams, or saved model files and signatures. Results
 * come out as double arrays, significant signatures, a CVResult, or written files and streams.
 * Every method declares IllegalAccessException.
 */
package com.rennevik.modeling.cheminf.api;

import com.rennevik.modeling.CVResult;
import com.rennevik.modeling.Problem;
import com.rennevik.modeling.SignificantSignature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.javatuples.Pair;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;

public interface ISignCCPClassification {

	// init methods

	public abstract void fromChemFile(File suppl, String targetProperty, List<String> features)
			throws IllegalArgumentException, IllegalAccessException, IOException;

	/**
	 * Each element pairs a molecule with a Double value.
	 */
	public abstract void fromMolsIterator(Iterator<Pair<IAtomContainer, Double>> supplier)
			throws IllegalArgumentException, IllegalAccessException;

	public abstract void fromPrecomputed(InputStream features, InputStream labels)
			throws IOException, IllegalAccessException;

	public abstract void loadModelFiles(File inDir, int modelbin)
			throws IOException, IllegalAccessException;

	public abstract void loadSignatures(InputStream is) throws IOException, IllegalAccessException;

	// training methods

	public abstract void trainCCP(int seed) throws IllegalAccessException, IllegalArgumentException;

	// test methods

	public abstract double[] predictMondrianTwoClasses(IAtomContainer m)
			throws CDKException, IllegalAccessException;

	public abstract SignificantSignature predictSignificantSignature(IAtomContainer m)
			throws CDKException, IllegalAccessException;

	/**
	 * Takes an int and a double named significance, where the ACP interfaces name their double
	 * split_ratio.
	 */
	public abstract CVResult cross_validate(int k, double significance) throws IllegalAccessException;

	// feeders

	public abstract Problem getProblem() throws IllegalAccessException;

	// writers

	public abstract void writeModelFiles(File outDir, boolean create)
			throws IOException, IllegalAccessException;

	/**
	 * The encrypted writers take no boolean, unlike writeModelFiles, writeSignatures and
	 * writeData.
	 */
	public abstract void writeModelFilesEncrypted(File outDir) throws IOException, IllegalAccessException;

	public abstract void writeSignatures(OutputStream os, boolean compressed)
			throws IOException, IllegalAccessException;

	public abstract void writeSignaturesEncrypted(OutputStream os)
			throws IOException, IllegalAccessException;

	public abstract void writeData(OutputStream os, boolean compressed)
			throws IOException, IllegalAccessException;

	/**
	 * Writes a single stream, whereas fromPrecomputed reads features and labels from two.
	 */
	public abstract void writeDataEncrypted(OutputStream os) throws IOException, IllegalAccessException;
}

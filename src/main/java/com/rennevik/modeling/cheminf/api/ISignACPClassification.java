/*
 * Declares a model API over molecules. One of the loaders fills the model, then trainACP or
 * cross_validate works on the loaded data. The two predict methods each score a single
 * IAtomContainer, and the writers save model files, signatures or data. Every method declares
 * IllegalAccessException, and the two predict methods also declare CDKException. The interface
 * itself imposes no call order.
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

public interface ISignACPClassification {

	// init methods

	public abstract void loadModelFiles(File location, int seed) throws IOException, IllegalAccessException;

	public abstract void loadSignatures(InputStream decompressed) throws IOException, IllegalAccessException;

	public abstract void fromPrecomputed(InputStream features, InputStream labels) throws IOException, IllegalAccessException;

	/**
	 * Takes a target property name and a list of feature names along with the file; the regression
	 * interfaces take only the target property.
	 */
	public abstract void fromChemFile(File file, String targetProperty, List<String> features) throws IllegalArgumentException,
			IllegalAccessException, IOException;

	/**
	 * Each element pairs one molecule with a Double value.
	 */
	public abstract void fromMolsIterator(Iterator<Pair<IAtomContainer, Double>> data) throws IllegalArgumentException, IllegalAccessException;

	// training methods

	public abstract void trainACP(double split_ratio, int seed) throws IllegalAccessException, IllegalArgumentException;

	/**
	 * Returns a CVResult from an int and a double and takes no seed, unlike trainACP.
	 */
	public abstract CVResult cross_validate(int n_folds, double split_ratio) throws IllegalAccessException;

	// test methods

	public abstract double[] predictMondrianTwoClasses(IAtomContainer mol) throws CDKException, IllegalAccessException;

	public abstract SignificantSignature predictSignificantSignature(IAtomContainer mol) throws CDKException, IllegalAccessException;

	// feeders

	public abstract Problem getProblem() throws IllegalAccessException;

	// writers

	public abstract void writeModelFiles(File location, boolean overwrite) throws IOException, IllegalAccessException;

	/**
	 * The encrypted writers take no boolean flag, unlike their plain counterparts with the same
	 * target.
	 */
	public abstract void writeModelFilesEncrypted(File location) throws IOException, IllegalAccessException;

	public abstract void writeSignatures(OutputStream out, boolean compress) throws IOException, IllegalAccessException;

	public abstract void writeSignaturesEncrypted(OutputStream out) throws IOException, IllegalAccessException;

	public abstract void writeData(OutputStream out, boolean compress) throws IOException, IllegalAccessException;

	public abstract void writeDataEncrypted(OutputStream out) throws IOException, IllegalAccessException;
}

/*
 * Declares a model API over molecules that is filled through a chemical file, a molecule iterator,
 * or precomputed feature and label streams, and then predicts on a single IAtomContainer. Unlike
 * the other interfaces it declares no train, load, cross-validation or model-file methods. Every
 * method declares IllegalAccessException.
 */
package com.rennevik.modeling.cheminf.api;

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

public interface ISignTCPClassification {

	public abstract void fromChemFile(File suppl, String targetProperty, List<String> features)
			throws IllegalArgumentException, IllegalAccessException, IOException;

	/**
	 * Each element pairs a molecule with a Double value.
	 */
	public abstract void fromMolsIterator(Iterator<Pair<IAtomContainer, Double>> supplier)
			throws IllegalArgumentException, IllegalAccessException;

	public abstract void fromPrecomputed(InputStream features, InputStream labels)
			throws IOException, IllegalAccessException;

	public abstract double[] predictMondrianTwoClasses(IAtomContainer m)
			throws CDKException, IllegalAccessException;

	public abstract SignificantSignature predictSignificantSignature(IAtomContainer m)
			throws CDKException, IllegalAccessException;

	public abstract Problem getProblem() throws IllegalAccessException;

	public abstract void writeData(OutputStream os, boolean compressed)
			throws IOException, IllegalAccessException;

	/**
	 * Takes no boolean flag, unlike writeData.
	 */
	public abstract void writeDataEncrypted(OutputStream os)
			throws IOException, IllegalAccessException;

	public abstract void writeSignatures(OutputStream os, boolean compressed)
			throws IOException, IllegalAccessException;

	/**
	 * Takes no boolean flag, unlike writeSignatures.
	 */
	public abstract void writeSignaturesEncrypted(OutputStream os)
			throws IOException, IllegalAccessException;
}

package com.rennevik.modeling.cheminf.signatures;

import java.util.List;
import java.util.Map;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Turns a molecule into atom signatures, the features of a SignaturesProblem.
 */
public interface SignaturesGenerator {

	/**
	 * @return the name of the generator, in lower case (stored in model bundles)
	 */
	String getName();

	/**
	 * Generates the signatures of every atom at every height from minHeight to maxHeight.
	 * @return signature to the number of times it occurs in the molecule
	 */
	Map<String, Double> generateSignatures(IAtomContainer mol, int minHeight, int maxHeight) throws CDKException;

	/**
	 * @return the signature of atom i at the given height, at list index i
	 */
	List<String> generateAtomSignatures(IAtomContainer mol, int height) throws CDKException;
}

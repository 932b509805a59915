/*
 * Builds Faulon atom signatures through CDK's AtomSignature: generateAtomSignatures makes one
 * canonical string per atom at one height, and generateSignatures calls it for each height in the
 * range and counts how often each string occurs.
 */
package com.rennevik.modeling.cheminf.signatures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.signature.AtomSignature;

/**
 * Atom signatures (Faulon) through CDK's {@link AtomSignature}, without stereo information.
 */
public class SignaturesGeneratorStandard implements SignaturesGenerator {

	@Override
	public String getName() {
		return "standard";
	}

	@Override
	public Map<String, Double> generateSignatures(IAtomContainer mol, int minHeight, int maxHeight) throws CDKException {
		Map<String, Double> counts = new HashMap<>();
		for (int h = minHeight; h <= maxHeight; h++) {
			for (String sig : generateAtomSignatures(mol, h)) {
				// Counts add up over all heights, so 3 atoms at heights 0 to 1 give 6 occurrences
				// in total; a minHeight above maxHeight gives an empty map.
				counts.merge(sig, 1.0, Double::sum);
			}
		}
		return counts;
	}

	@Override
	public List<String> generateAtomSignatures(IAtomContainer mol, int height) throws CDKException {
		List<String> signatures = new ArrayList<>(mol.getAtomCount());
		try {
			for (int i = 0; i < mol.getAtomCount(); i++) {
				signatures.add(new AtomSignature(i, height, mol).toCanonicalString());
			}
		} catch (RuntimeException e) {
			// Wraps CDK's unchecked failures in the checked type the interface declares.
			throw new CDKException("Could not generate signatures: " + e.getMessage(), e);
		}
		return signatures;
	}
}

/*
 * Adds CIP stereo labels to the standard signatures. The parent first builds one signature per
 * atom, stereoLabels then maps atom indices to the name of each centre's CIP label, and every
 * labelled atom's signature gets "@" and that name appended. Because the parent's
 * generateSignatures calls the overridden generateAtomSignatures, the counted signatures carry the
 * labels as well, at every height.
 */
package com.rennevik.modeling.cheminf.signatures;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.geometry.cip.CIPTool;
import org.openscience.cdk.geometry.cip.CIPTool.CIP_CHIRALITY;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IDoubleBondStereochemistry;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;

/**
 * Standard signatures where the signature of a stereo centre (and of the atoms of a stereo double
 * bond) carries the centre's CIP label (R/S, E/Z), so enantiomers and cis/trans isomers get
 * different signatures.
 */
public class SignaturesGeneratorStereo extends SignaturesGeneratorStandard {

	@Override
	public String getName() {
		return "stereo";
	}

	@Override
	public List<String> generateAtomSignatures(IAtomContainer mol, int height) throws CDKException {
		List<String> signatures = super.generateAtomSignatures(mol, height);
		for (Map.Entry<Integer, String> label : stereoLabels(mol).entrySet()) {
			int idx = label.getKey();
			// List index i holds atom i's signature, so the atom index from stereoLabels picks the
			// right entry; e.g. signature sig at an R centre becomes sig@R.
			signatures.set(idx, signatures.get(idx) + "@" + label.getValue());
		}
		return signatures;
	}

	private static Map<Integer, String> stereoLabels(IAtomContainer mol) {
		Map<Integer, String> labels = new HashMap<>();
		for (IStereoElement<?, ?> se : mol.stereoElements()) {
			if (se instanceof ITetrahedralChirality) {
				ITetrahedralChirality tc = (ITetrahedralChirality) se;
				CIP_CHIRALITY cip = CIPTool.getCIPChirality(mol, tc);
				// Centres the CIP rules leave unlabelled keep their plain signature.
				if (cip != CIP_CHIRALITY.NONE)
					labels.put(mol.indexOf(tc.getChiralAtom()), cip.name());
			} else if (se instanceof IDoubleBondStereochemistry) {
				IDoubleBondStereochemistry db = (IDoubleBondStereochemistry) se;
				CIP_CHIRALITY cip = CIPTool.getCIPChirality(mol, db);
				if (cip != CIP_CHIRALITY.NONE) {
					// Both atoms of the double bond get the same E/Z label; if a later stereo
					// element labels the same atom, its label replaces the earlier one.
					for (IAtom atom : db.getStereoBond().atoms())
						labels.put(mol.indexOf(atom), cip.name());
				}
			}
		}
		return labels;
	}
}

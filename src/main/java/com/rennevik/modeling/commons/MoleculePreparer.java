package com.rennevik.modeling.commons;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Prepares a molecule, in place and with the atom order kept, before signatures are made of it:
 * atom types are perceived and configured, implicit hydrogens are set where missing, and
 * aromaticity is perceived with the CDK model.
 */
public class MoleculePreparer {

	/**
	 * Shared by all calls: electron donation and the cycle set of the CDK aromaticity model.
	 */
	private static final Aromaticity AROMATICITY = new Aromaticity(
			org.openscience.cdk.aromaticity.ElectronDonation.cdk(),
			org.openscience.cdk.graph.Cycles.cdkAromaticSet());

	public static void prepare(IAtomContainer mol) throws CDKException {
		// Atom types must be configured before aromaticity is perceived, since the CDK donation
		// model reads them.
		AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(mol);
		for (org.openscience.cdk.interfaces.IAtom atom : mol.atoms()) {
			// Atoms left without a hydrogen count get 0, never null.
			if (atom.getImplicitHydrogenCount() == null)
				atom.setImplicitHydrogenCount(0);
		}
		AROMATICITY.apply(mol);
	}
}

/*
 * Checks the signature strings and counts that the standard and stereo generators produce at
 * heights one to three. The expected values cover a chain, a ring and a pair of enantiomers.
 */
package com.rennevik.modeling.cheminf.signatures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennevik.modeling.commons.MoleculePreparer;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

public class SignaturesGeneratorTest {

	/**
	 * Each molecule goes through MoleculePreparer.prepare, so the expected strings are those of a
	 * prepared molecule.
	 */
	private static IAtomContainer mol(String smiles) throws Exception {
		IAtomContainer m = new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles);
		MoleculePreparer.prepare(m);
		return m;
	}

	@Test
	public void signaturesOfHeightsOneToThree() throws Exception {
		// ethanol: one signature per atom and height; past the molecule's size, height 3 repeats height 2
		IAtomContainer ethanol = mol("CCO");
		SignaturesGenerator gen = new SignaturesGeneratorStandard();
		// Ethanol has 3 atoms over 3 heights, which gives 9 counts in all. The middle carbon sees
		// the whole molecule at height 1 already, so its string counts 3. Each end atom changes
		// from height 1 to height 2 and then repeats, giving 1 plus 2: 1+3+1+2+2 = 9.
		Map<String, Double> expected = new HashMap<>();
		expected.put("[C]([C])", 1.0);
		expected.put("[C]([C][O])", 3.0);
		expected.put("[O]([C])", 1.0);
		expected.put("[C]([C]([O]))", 2.0);
		expected.put("[O]([C]([C]))", 2.0);
		assertEquals(expected, gen.generateSignatures(ethanol, 1, 3));
		// Atom index 1 is the middle carbon, whose height-1 signature lists both neighbours.
		assertEquals("[C]([C][O])", gen.generateAtomSignatures(ethanol, 1).get(1));

		// benzene: the six atoms share one signature per height
		Map<String, Double> benzene = gen.generateSignatures(mol("c1ccccc1"), 1, 3);
		// Three heights give three strings, each counted once for each of the 6 ring atoms.
		assertEquals(3, benzene.size());
		assertTrue(benzene.values().stream().allMatch(v -> v == 6.0));
	}

	@Test
	public void stereoSignaturesTellEnantiomersApart() throws Exception {
		SignaturesGenerator standard = new SignaturesGeneratorStandard(), stereo = new SignaturesGeneratorStereo();
		IAtomContainer l = mol("C[C@H](N)C(=O)O"), d = mol("C[C@@H](N)C(=O)O");
		// The standard generator gives the same signatures for both enantiomers, while the stereo
		// generator tells them apart and also differs from standard on the same molecule.
		assertEquals(standard.generateSignatures(l, 1, 3), standard.generateSignatures(d, 1, 3));
		assertNotEquals(stereo.generateSignatures(l, 1, 3), stereo.generateSignatures(d, 1, 3));
		assertNotEquals(standard.generateSignatures(l, 1, 3), stereo.generateSignatures(l, 1, 3));
		// no stereo centre, no difference
		assertEquals(standard.generateSignatures(mol("CCO"), 1, 3), stereo.generateSignatures(mol("CCO"), 1, 3));
		assertEquals("stereo", stereo.getName());
	}
}

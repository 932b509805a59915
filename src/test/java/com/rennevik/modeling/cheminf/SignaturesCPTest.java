/*
 * Trains signature-based conformal predictors from the chem resource files, classification from
 * SMILES and regression from SDF, each wrapping an aggregated predictor set up with the same fixed
 * seed generator. Predictions on a long alkane chain and a short polyol are expected to fall on
 * opposite sides in both tasks. A further test checks that the significant signature reported for
 * a prediction belongs to the molecule, marks its atoms and carries the prediction's own p-values.
 * The test licence is set once before all tests.
 */
package com.rennevik.modeling.cheminf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennevik.modeling.DefaultSeeds;
import com.rennevik.modeling.ml.TestData;
import com.rennevik.modeling.ml.cp.CPRegressionResult;
import com.rennevik.modeling.ml.cp.acp.ACPClassifier;
import com.rennevik.modeling.ml.cp.acp.ACPRegressionImpl;
import com.rennevik.modeling.ml.cp.icp.LibLinearIcpClassification;
import com.rennevik.modeling.ml.cp.icp.LibLinearIcpRegression;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

public class SignaturesCPTest {

	static final String LIPOPHILIC = "CCCCCCCCCCCC", HYDROPHILIC = "OCC(O)C(O)CO";

	@BeforeAll
	public static void license() throws Exception {
		TestData.license();
	}

	static IAtomContainer mol(String smiles) throws Exception {
		return new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles);
	}

	static SignaturesCPClassification trainClassification() throws Exception {
		// The arguments 3 and 0.3 are passed to createAggregated as they stand; the fixed seed
		// generator is set before the predictor is wrapped and trained.
		ACPClassifier acp = ACPClassifier.createAggregated(new LibLinearIcpClassification(), 3, 0.3);
		acp.setSeedGenerator(DefaultSeeds.createFixed(7));
		SignaturesCPClassification predictor = new SignaturesCPClassification(acp);
		// Data must be loaded with fromChemFile before train; the labels are passed in LABELS
		// order.
		predictor.fromChemFile(SignaturesProblemTest.resource("molecules.smi"), "class", SignaturesProblemTest.LABELS);
		predictor.train();
		return predictor;
	}

	static SignaturesCPRegression trainRegression() throws Exception {
		ACPRegressionImpl acp = ACPRegressionImpl.createACP(new LibLinearIcpRegression(), 3, 0.3);
		acp.setSeedGenerator(DefaultSeeds.createFixed(7));
		SignaturesCPRegression predictor = new SignaturesCPRegression(acp);
		predictor.fromChemFile(SignaturesProblemTest.resource("molecules.sdf"), "logP");
		predictor.train();
		return predictor;
	}

	@Test
	public void classificationPredictsNewSmiles() throws Exception {
		SignaturesCPClassification predictor = trainClassification();
		// predictMondrian maps each label to its p-value, one entry per label.
		Map<String, Double> lipo = predictor.predictMondrian(mol(LIPOPHILIC));
		Map<String, Double> hydro = predictor.predictMondrian(mol(HYDROPHILIC));
		assertEquals(SignaturesProblemTest.LABELS.size(), lipo.size());
		assertTrue(lipo.get("lipophilic") > lipo.get("hydrophilic"), lipo.toString());
		assertTrue(hydro.get("hydrophilic") > hydro.get("lipophilic"), hydro.toString());
	}

	@Test
	public void regressionPredictsNewSmiles() throws Exception {
		SignaturesCPRegression predictor = trainRegression();
		CPRegressionResult lipo = predictor.predict(mol(LIPOPHILIC), 0.8);
		CPRegressionResult hydro = predictor.predict(mol(HYDROPHILIC), 0.8);
		// The chain's predicted logP must exceed the polyol's by more than 1, and the 0.8 interval
		// must strictly contain its point prediction.
		assertTrue(lipo.getY_hat() > hydro.getY_hat() + 1, lipo.getY_hat() + " vs " + hydro.getY_hat());
		assertTrue(lipo.getInterval().getValue0() < lipo.getY_hat() && lipo.getY_hat() < lipo.getInterval().getValue1());
	}

	@Test
	public void significantSignatureOfAPrediction() throws Exception {
		SignaturesCPClassification predictor = trainClassification();
		IAtomContainer mol = mol("CCCCCCO");
		SignificantSignature ss = predictor.predictSignificantSignature(mol);

		// the signature is one of the molecule's own, at the height given, and its atoms are marked
		assertTrue(ss.getHeight() >= 1 && ss.getHeight() <= 3);
		// The centre atom's index is found by looking the signature up in the molecule's per-atom
		// signatures at that height; -1 means it is not one of the molecule's own.
		int center = predictor.getSignaturesGenerator().generateAtomSignatures(mol, ss.getHeight()).indexOf(ss.getSignature());
		assertTrue(center >= 0, ss.getSignature());
		assertTrue(ss.getAtomValuesSS().containsKey(center));
		// its atoms reach 'height' bonds out from the centre atom, which is at most height*2+1 atoms of a chain
		assertTrue(ss.getAtomValuesSS().size() <= 2 * ss.getHeight() + 1);

		// every atom has a value in [-1,1]; the largest one is a full end of the scale
		assertEquals(mol.getAtomCount(), ss.getAtomValues().size());
		assertTrue(ss.getAtomValues().values().stream().allMatch(v -> v >= -1 && v <= 1));
		// Within 1e-9, the largest absolute atom value must be exactly 1.
		assertEquals(1.0, ss.getAtomValues().values().stream().mapToDouble(Math::abs).max().getAsDouble(), 1e-9);

		// the p-values are those of the prediction
		Map<String, Double> p = predictor.predictMondrian(mol("CCCCCCO"));
		// The p-value array follows LABELS order: index 0 is hydrophilic and index 1 is
		// lipophilic.
		assertEquals(p.get("hydrophilic"), ss.getPvals()[0], 1e-9);
		assertEquals(p.get("lipophilic"), ss.getPvals()[1], 1e-9);
	}
}

/*
 * Trains aggregated and cross-conformal LibLinear classifiers on 300 made-up records and checks
 * them on 200 records drawn with another seed. The checks cover validity at 80% confidence, larger
 * p-values on the true class, cross-validation, the gradient and a write-and-reload round trip.
 * The shared helper evaluate turns a model's two p-values per record into an error rate and two
 * mean p-values, and assertValidAndInformative sets the limits on those numbers. The fixed seed
 * generator keeps every split the same from run to run.
 */
package com.rennevik.modeling.ml.cp.acp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennevik.modeling.DefaultSeeds;
import com.rennevik.modeling.data.DataRecord;
import com.rennevik.modeling.data.SparseFeature;
import com.rennevik.modeling.ml.CVResult;
import com.rennevik.modeling.ml.GradientResult;
import com.rennevik.modeling.ml.TestData;
import com.rennevik.modeling.ml.cp.icp.LibLinearIcpClassification;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ACPClassifierTest {

	/**
	 * Built once from TestData when the class loads; seeds 1 and 2 give two different draws.
	 */
	private static final List<DataRecord> TRAIN = TestData.classification(300, 1);
	private static final List<DataRecord> TEST = TestData.classification(200, 2);

	@BeforeAll
	public static void license() throws Exception {
		TestData.license();
	}

	/** Error rate at the given confidence, and the mean p-values of the true and of the false class */
	static double[] evaluate(ACPClassification model, List<DataRecord> test, double confidence) throws Exception {
		double errors = 0, pTrue = 0, pFalse = 0;
		for (DataRecord r : test) {
			double[] p = model.predict(r.getFeatures());
			assertEquals(2, p.length);
			int y = (int) r.getLabel();
			// A record counts as an error when its true class falls out of the prediction set; at
			// confidence 0.8 that means a true-class p-value of 0.2 or less.
			if (p[y] <= 1 - confidence)
				errors++;
			pTrue += p[y];
			// Labels are 0 or 1, so 1 - y is the other class.
			pFalse += p[1 - y];
		}
		return new double[] { errors / test.size(), pTrue / test.size(), pFalse / test.size() };
	}

	private static ACPClassifier trainedACP() throws Exception {
		ACPClassifier acp = ACPClassifier.createAggregated(new LibLinearIcpClassification(), 5, 0.3);
		// A fixed seed makes the calibration splits, and with them every p-value, the same on each
		// run.
		acp.setSeedGenerator(DefaultSeeds.createFixed(42));
		acp.train(TestData.problem(TRAIN));
		return acp;
	}

	/** Valid (error rate near 1 - confidence) and informative (true class has the larger p-values) */
	private static void assertValidAndInformative(ACPClassification model) throws Exception {
		double[] r = evaluate(model, TEST, 0.8);
		// About 20% errors are expected at 0.8 confidence, and 0.1 either way is allowed for a
		// test set of 200.
		assertEquals(0.2, r[0], 0.1);
		assertTrue(r[1] > r[2] + 0.2, "true class p-values should be the larger: " + r[1] + " vs " + r[2]);
	}

	@Test
	public void acpPredictsValidPValuesPerClass() throws Exception {
		ACPClassifier acp = trainedACP();
		assertEquals(5, acp.getModels().size());
		assertValidAndInformative(acp);
	}

	@Test
	public void ccpPredictsValidPValuesPerClass() throws Exception {
		ACPClassifier ccp = ACPClassifier.createCrossConformal(new LibLinearIcpClassification(), 4);
		ccp.setSeedGenerator(DefaultSeeds.createFixed(42));
		ccp.train(TestData.problem(TRAIN));
		// One model per fold, so 4.
		assertEquals(4, ccp.getModels().size());
		assertValidAndInformative(ccp);
	}

	@Test
	public void crossValidationIsNearTheConfidence() throws Exception {
		ACPClassifier acp = ACPClassifier.createAggregated(new LibLinearIcpClassification(), 3, 0.3);
		acp.setSeedGenerator(DefaultSeeds.createFixed(42));
		CVResult cv = acp.crossValidate(TestData.problem(TRAIN), 5, 3, 0.3, 0.8);
		// Validity must lie within 0.08 of the 0.8 confidence asked for.
		assertEquals(0.8, cv.getValidity(), 0.08);
		assertTrue(cv.getEfficiency() < 0.5, cv.toString());
	}

	@Test
	public void gradientPointsTowardsThePredictedClass() throws Exception {
		ACPClassifier acp = trainedACP();
		List<SparseFeature> features = TEST.get(1).getFeatures();
		List<SparseFeature> before = new ArrayList<>(features);
		GradientResult g = acp.calculateGradient(features);
		// calculateGradient must leave its input list as it was; the copy made before the call is
		// the reference.
		assertEquals(before, features);
		double[] p = acp.predict(features);
		assertArrayEquals(p, g.getPvals(), 1e-9);
		assertEquals(features.size(), g.getGradient().size());
		// class 0 goes with the low feature indices, so their gradient has the sign of the class
		int predicted = p[1] > p[0] ? 1 : 0;
		double towardsClass = 0;
		for (SparseFeature f : g.getGradient())
			towardsClass += (f.getIndex() <= 10 ? 1 : -1) * (predicted == 0 ? 1 : -1) * f.getValue();
		assertTrue(towardsClass > 0, g.getGradient().toString());
	}

	@Test
	public void modelFilesLoadBackWithTheSamePredictions(@TempDir Path dir) throws Exception {
		ACPClassifier acp = trainedACP();
		File prefix = dir.resolve("acp").toFile();
		acp.writeModelFiles(prefix, true);
		ACPClassifier loaded = new ACPClassifier(new LibLinearIcpClassification());
		// 5 matches the number of models the trained ACP wrote.
		loaded.loadModelFiles(prefix, 5, null);
		for (DataRecord r : TEST.subList(0, 20))
			assertArrayEquals(acp.predict(r.getFeatures()), loaded.predict(r.getFeatures()), 1e-9);
	}
}

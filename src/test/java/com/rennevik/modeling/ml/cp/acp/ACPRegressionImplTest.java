/*
 * Trains LibLinear and LibSVM conformal regressors on 300 noisy linear targets from TestData and
 * checks them on 200 others. The checks cover interval width growing with confidence, about 20% of
 * targets outside 80% intervals, stable confidences for given distances, cross-validation, the
 * gradient and a write-and-reload round trip. errorRate is the shared measure: it asks for one
 * interval per record and counts the targets that fall outside it. The fixed seed generator keeps
 * the splits, and so the intervals, the same on each run.
 */
package com.rennevik.modeling.ml.cp.acp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennevik.modeling.DefaultSeeds;
import com.rennevik.modeling.data.DataRecord;
import com.rennevik.modeling.data.SparseFeature;
import com.rennevik.modeling.ml.CVResult;
import com.rennevik.modeling.ml.GradientResult;
import com.rennevik.modeling.ml.TestData;
import com.rennevik.modeling.ml.cp.CPRegressionResult;
import com.rennevik.modeling.ml.cp.icp.LibLinearIcpRegression;
import com.rennevik.modeling.ml.cp.icp.LibSvmRegressionICP;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ACPRegressionImplTest {

	private static final List<DataRecord> TRAIN = TestData.regression(300, 1);
	private static final List<DataRecord> TEST = TestData.regression(200, 2);

	@BeforeAll
	public static void license() throws Exception {
		TestData.license();
	}

	/** Share of the test records whose target lies outside the interval at the given confidence */
	static double errorRate(ACPRegression model, List<DataRecord> test, double confidence) throws Exception {
		double errors = 0;
		for (DataRecord r : test) {
			CPRegressionResult res = model.predict(r.getFeatures(), Arrays.asList(confidence)).get(0);
			// The result must echo the confidence asked for.
			assertEquals(confidence, res.getConfidence(), 1e-9);
			// Bounds count as inside; only a target strictly below the lower end or above the
			// upper end is an error.
			if (r.getLabel() < res.getInterval().getValue0() || r.getLabel() > res.getInterval().getValue1())
				errors++;
		}
		return errors / test.size();
	}

	private static ACPRegressionImpl trainedACP() throws Exception {
		ACPRegressionImpl acp = ACPRegressionImpl.createACP(new LibLinearIcpRegression(), 5, 0.3);
		acp.setSeedGenerator(DefaultSeeds.createFixed(42));
		acp.train(TestData.problem(TRAIN));
		return acp;
	}

	@Test
	public void acpIntervalsAtGivenConfidences() throws Exception {
		ACPRegressionImpl acp = trainedACP();
		List<CPRegressionResult> res = acp.predict(TEST.get(0).getFeatures(), Arrays.asList(0.5, 0.9));
		assertEquals(2, res.size());
		// Results come back in the order of the confidences asked for, so the 0.9 interval must be
		// the wider one.
		assertTrue(res.get(0).getDistance() < res.get(1).getDistance());
		assertEquals(0.2, errorRate(acp, TEST, 0.8), 0.1);
	}

	@Test
	public void acpPredictsByDistance() throws Exception {
		ACPRegressionImpl acp = trainedACP();
		List<CPRegressionResult> both = acp.predictDistances(TEST.get(1).getFeatures(), Arrays.asList(0.5, 0.05));
		List<CPRegressionResult> small = acp.predictDistances(TEST.get(1).getFeatures(), Arrays.asList(0.05));
		// the confidence (p-value) of a distance does not depend on the distances asked before it
		assertTrue(both.get(0).getConfidence() > both.get(1).getConfidence());
		assertEquals(small.get(0).getConfidence(), both.get(1).getConfidence(), 1e-9);
	}

	@Test
	public void ccpIntervalsAreValid() throws Exception {
		ACPRegressionImpl ccp = ACPRegressionImpl.createCCP(new LibLinearIcpRegression(), 4);
		ccp.setSeedGenerator(DefaultSeeds.createFixed(42));
		ccp.train(TestData.problem(TRAIN));
		// One model per fold, so 4.
		assertEquals(4, ccp.getModels().size());
		assertEquals(0.2, errorRate(ccp, TEST, 0.8), 0.1);
	}

	@Test
	public void crossValidationIsNearTheConfidence() throws Exception {
		ACPRegressionImpl acp = ACPRegressionImpl.createACP(new LibLinearIcpRegression(), 3, 0.3);
		acp.setSeedGenerator(DefaultSeeds.createFixed(42));
		CVResult cv = acp.crossValidate(TestData.problem(TRAIN), 5, 3, 0.3, 0.8);
		assertEquals(0.8, cv.getValidity(), 0.08);
		// TestData adds noise with standard deviation 0.3, so the 0.6 bound leaves room above that
		// noise.
		assertTrue(cv.getRmse() < 0.6, cv.toString());
	}

	@Test
	public void gradientFollowsTheTargetFunction() throws Exception {
		ACPRegressionImpl acp = trainedACP();
		List<SparseFeature> features = TEST.get(1).getFeatures();
		GradientResult g = acp.calculateGradient(features);
		// The gradient's y_hat must match the point prediction; the 0.8 confidence only picks
		// which result is read.
		assertEquals(acp.predict(features, Arrays.asList(0.8)).get(0).getY_hat(), g.getY_hat(), 1e-9);
		assertEquals(features.size(), g.getGradient().size());
		// the target grows with the low feature indices and falls with the high ones
		for (SparseFeature f : g.getGradient())
			if (f.getIndex() <= 4 || f.getIndex() >= 17)
				assertTrue((f.getIndex() <= 4 ? 1 : -1) * f.getValue() > 0, g.getGradient().toString());
	}

	@Test
	public void modelFilesLoadBackWithTheSamePredictions(@TempDir Path dir) throws Exception {
		ACPRegressionImpl acp = ACPRegressionImpl.createACP(new LibSvmRegressionICP(), 2, 0.3);
		acp.setSeedGenerator(DefaultSeeds.createFixed(42));
		acp.train(TestData.problem(TRAIN));
		File prefix = dir.resolve("acp").toFile();
		acp.writeModelFiles(prefix, false);
		ACPRegressionImpl loaded = new ACPRegressionImpl(new LibSvmRegressionICP());
		// 2 matches the number of models trained and written above.
		loaded.loadModelFiles(prefix, 2, null);
		for (DataRecord r : TEST.subList(0, 20)) {
			CPRegressionResult a = acp.predict(r.getFeatures(), Arrays.asList(0.8)).get(0);
			CPRegressionResult b = loaded.predict(r.getFeatures(), Arrays.asList(0.8)).get(0);
			assertEquals(a.getY_hat(), b.getY_hat(), 1e-9);
			// Intervals are compared with equals, so both bounds must match exactly.
			assertEquals(a.getInterval(), b.getInterval());
		}
	}
}

/*
 * Checks that the per-class classification measure gives p-values that never drop and never exceed
 * 1 as the new score rises from 0.5 to 4.5, against calibration scores 1 to 4.
 */
package com.rennevik.modeling.ml.cp.nonconf;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class NonconfMeasureFactoryTest {

	@Test
	public void classificationPValuesNeverFallAsTheScoreRises() {
		NonconfMeasureClassification measure = NonconfMeasureFactory.getPerClassNonconfMeasureClassification();
		List<Double> calibration = Arrays.asList(1.0, 2.0, 3.0, 4.0);
		double previous = 0;
		for (double score = 0.5; score <= 4.5; score += 0.1) {
			double p = measure.calculatePvalue(calibration, 0, new double[] { score });
			assertTrue(p >= previous && p <= 1, "p(" + score + ")=" + p + " after " + previous);
			previous = p;
		}
	}
}

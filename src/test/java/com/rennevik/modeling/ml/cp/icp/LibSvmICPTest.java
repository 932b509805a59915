/*
 * Trains single LibSVM inductive conformal predictors on the first split of a 30% calibration
 * splitter with seed 7. It then checks, on 200 fresh records, that p-values and intervals are
 * built from the calibration part and miss the truth about 20% of the time at 80% confidence.
 */
package com.rennevik.modeling.ml.cp.icp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rennevik.modeling.DefaultSeeds;
import com.rennevik.modeling.data.DataRecord;
import com.rennevik.modeling.ml.TestData;
import com.rennevik.modeling.ml.cp.CPRegressionResult;
import com.rennevik.modeling.ml.splits.CalibrationSplitter;
import com.rennevik.modeling.ml.splits.DataSplit;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The LibSVM ICPs train on the training part of a split and calibrate on its calibration part */
public class LibSvmICPTest {

	@BeforeAll
	public static void license() throws Exception {
		TestData.license();
	}

	private static DataSplit split(List<DataRecord> records, boolean class0First) throws Exception {
		return new CalibrationSplitter(TestData.problem(records), 0.3, 1, class0First, DefaultSeeds.createFixed(7)).next();
	}

	@Test
	public void classificationPValuesComeFromTheCalibrationPart() throws Exception {
		DataSplit split = split(TestData.classification(300, 1), true);
		// The check below expects each class's p-values to have that class's calibration count
		// plus one as the denominator.
		int[] calibrationPerClass = new int[2];
		for (DataRecord r : split.getCalibrationSet())
			calibrationPerClass[(int) r.getLabel()]++;
		LibSvmClassificationICP icp = new LibSvmClassificationICP();
		icp.train(split);
		// 300 is every record, training and calibration together.
		assertEquals(300, icp.getNumObservations());

		List<DataRecord> test = TestData.classification(200, 2);
		double errors = 0;
		for (DataRecord r : test) {
			double[] p = icp.predict(r.getFeatures());
			for (int c = 0; c < 2; c++) {
				// p-values of class c are k / (calibration records of class c + 1)
				double k = p[c] * (calibrationPerClass[c] + 1);
				// For a class with 40 calibration records, p = 0.5 gives k = 20.5 and fails, while
				// p = 21/41 gives k = 21 and passes.
				assertEquals(Math.round(k), k, 1e-6);
			}
			errors += p[(int) r.getLabel()] <= 0.2 ? 1 : 0;
		}
		assertEquals(0.2, errors / test.size(), 0.1);
	}

	@Test
	public void regressionIntervalsComeFromTheCalibrationPart() throws Exception {
		DataSplit split = split(TestData.regression(300, 1), false);
		LibSvmRegressionICP icp = new LibSvmRegressionICP();
		icp.train(split);
		// One nonconformity score per calibration record.
		assertEquals(split.getCalibrationSet().size(), icp.getAlphas().size());

		List<DataRecord> test = TestData.regression(200, 2);
		double errors = 0;
		for (DataRecord r : test) {
			CPRegressionResult res = icp.predictAll(r.getFeatures(), Arrays.asList(0.8)).get(0);
			if (r.getLabel() < res.getInterval().getValue0() || r.getLabel() > res.getInterval().getValue1())
				errors++;
		}
		assertEquals(0.2, errors / test.size(), 0.1);
	}
}

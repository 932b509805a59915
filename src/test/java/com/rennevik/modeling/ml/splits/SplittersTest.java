/*
 * Checks the calibration splitters and fold iterators on 103 made-up classification records with
 * fixed seeds. It covers split sizes, where the exclusive records land, repeatability for a seed,
 * per-class proportions, and that the folds together test every record.
 */
package com.rennevik.modeling.ml.splits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennevik.modeling.DefaultSeeds;
import com.rennevik.modeling.data.DataRecord;
import com.rennevik.modeling.data.Problem;
import com.rennevik.modeling.ml.TestData;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class SplittersTest {

	private static final List<DataRecord> RECORDS = TestData.classification(103, 1);

	@BeforeAll
	public static void license() throws Exception {
		TestData.license();
	}

	private static int count(List<DataRecord> records, double label) {
		int n = 0;
		for (DataRecord r : records)
			n += r.getLabel() == label ? 1 : 0;
		return n;
	}

	@Test
	public void calibrationSplitsDifferButRepeatWithTheSeed() throws Exception {
		Problem p = TestData.problem(RECORDS);
		p.getModelingExclusiveDataset().addRecord(TestData.classification(1, 5).get(0));
		p.getCalibrationExclusiveDataset().addRecord(TestData.classification(1, 6).get(0));
		// Ratio 0.3 and two splits; with the flag true, the first training record is expected to
		// have label 0.
		CalibrationSplitter splitter = new CalibrationSplitter(p, 0.3, 2, true, DefaultSeeds.createFixed(3));
		DataSplit first = splitter.next();
		DataSplit second = splitter.next();
		// 0.3 × 103 = 30.9 is truncated to 30, plus the one calibration-exclusive record; training
		// gets the other 73 plus the modeling-exclusive record.
		assertEquals(30 + 1, first.getCalibrationSet().size());
		assertEquals(73 + 1, first.getTrainingRecords().size());
		assertEquals(0.0, first.getTrainingRecords().get(0).getLabel());
		assertTrue(first.getTrainingRecords().contains(p.getModelingExclusiveDataset().getRecords().get(0)));
		assertTrue(first.getCalibrationSet().contains(p.getCalibrationExclusiveDataset().getRecords().get(0)));
		// Sets ignore order, so only membership is compared.
		assertNotEquals(new HashSet<>(first.getCalibrationSet()), new HashSet<>(second.getCalibrationSet()));
		// A new splitter with the same seed but only one split gives the same first calibration
		// set, so the first split does not depend on the split count.
		assertEquals(new HashSet<>(first.getCalibrationSet()), new HashSet<>(
				new CalibrationSplitter(p, 0.3, 1, true, DefaultSeeds.createFixed(3)).next().getCalibrationSet()));
	}

	@Test
	public void stratifiedCalibrationKeepsTheClassProportions() throws Exception {
		DataSplit split = new StratifiedCalibrationSplitter(TestData.problem(RECORDS), 0.3, 1, DefaultSeeds.createFixed(3)).next();
		// Each class gets 30% truncated: a class of 52 records would give 15 calibration records.
		assertEquals((int) (0.3 * count(RECORDS, 0)), count(split.getCalibrationSet(), 0));
		assertEquals((int) (0.3 * count(RECORDS, 1)), count(split.getCalibrationSet(), 1));
		assertEquals(RECORDS.size(), split.getNumObservations());
		assertEquals(0.0, split.getTrainingRecords().get(0).getLabel());
	}

	@Test
	public void foldsPartitionTheRecords() throws Exception {
		for (FoldIterator folds : new FoldIterator[] { new FoldIterator(TestData.problem(RECORDS), 4, false, DefaultSeeds.createFixed(3)),
				new StratifiedFoldIterator(TestData.problem(RECORDS), 4, DefaultSeeds.createFixed(3)) }) {
			Set<DataRecord> tested = new HashSet<>();
			int n = 0;
			while (folds.hasNext()) {
				DataSplit fold = folds.next();
				n++;
				assertEquals(RECORDS.size(), fold.getNumObservations());
				// 103 / 4 = 25.75, so each test part must hold 25 or 26 records.
				assertTrue(Math.abs(fold.test().size() - RECORDS.size() / 4.0) < 1);
				tested.addAll(fold.test());
			}
			assertEquals(4, n);
			// Together the test parts must cover every record.
			assertEquals(new HashSet<>(RECORDS), tested);
		}
	}
}

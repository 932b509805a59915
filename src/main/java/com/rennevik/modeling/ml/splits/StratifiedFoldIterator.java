package com.rennevik.modeling.ml.splits;

import com.rennevik.modeling.SeedGenerator;
import com.rennevik.modeling.commons.auth.InvalidLicenseException;
import com.rennevik.modeling.data.DataRecord;
import com.rennevik.modeling.data.Problem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * K-fold splits (as {@link FoldIterator}) where each fold holds the classes in the same
 * proportions: the records are shuffled class by class and dealt out to the folds in turn. The
 * first record of class 0 is put first in each part.
 */
public class StratifiedFoldIterator extends FoldIterator {

	public StratifiedFoldIterator(Problem problem, int folds, SeedGenerator seedGenerator)
			throws InvalidLicenseException {
		// This goes through the package-private constructor because it keeps the dealt order; the
		// public one would reshuffle it and lose the stratification.
		super(dealt(problem.getDataset().getRecords(), folds, new Random(seedGenerator.getSeed())), problem, folds,
				true, seedGenerator);
	}

	/**
	 * The records ordered fold by fold, with the folds of equal size (+-1) and class proportions
	 */
	private static List<DataRecord> dealt(List<DataRecord> records, int folds, Random random) {
		List<DataRecord> interleaved = new ArrayList<>(records.size());
		for (List<DataRecord> clazz : StratifiedCalibrationSplitter.byLabel(records)) {
			List<DataRecord> shuffled = new ArrayList<>(clazz);
			Collections.shuffle(shuffled, random);
			interleaved.addAll(shuffled);
		}
		List<DataRecord> ordered = new ArrayList<>(records.size());
		// Fold f takes positions f, f + folds, and so on. Each class is contiguous in interleaved,
		// so every fold gets its share of each class. With 7 records and 3 folds the folds get 3,
		// 2 and 2 records, matching the FoldIterator bounds [0, 3, 5, 7].
		for (int fold = 0; fold < folds; fold++)
			for (int i = fold; i < interleaved.size(); i += folds)
				ordered.add(interleaved.get(i));
		return ordered;
	}
}

package com.rennevik.modeling.ml.splits;

import com.rennevik.modeling.SeedGenerator;
import com.rennevik.modeling.commons.auth.InvalidLicenseException;
import com.rennevik.modeling.commons.auth.LicenseChecker;
import com.rennevik.modeling.data.DataRecord;
import com.rennevik.modeling.data.Problem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Random;

/**
 * K-fold splits: the normal records are shuffled once with the seed and cut into folds, the
 * leftover records spread one each over the first folds (10 records in 3 folds give the bounds
 * [0, 4, 7, 10]). Each split has one fold as calibration (test) part and the others as training
 * part. Modelling-exclusive records always go to training and calibration-exclusive records always
 * to the calibration part.
 */
public class FoldIterator implements Iterator<DataSplit> {

	private final List<DataRecord> records;
	private final List<DataRecord> modelingExclusive;
	private final List<DataRecord> calibrationExclusive;
	private final int folds;
	private final boolean class0First;
	private final List<Integer> foldBounds = new ArrayList<>();
	private int currentFold = 0;

	public FoldIterator(Problem problem, int folds, boolean class0First, SeedGenerator seedGenerator)
			throws InvalidLicenseException {
		this(problem.getDataset().getRecords(), problem, folds, class0First, seedGenerator);
		// Shuffling after the delegated constructor is fine because the fold bounds depend only on
		// the record count. Only this constructor shuffles; the package-private one keeps the
		// given order.
		Collections.shuffle(records, new Random(seedGenerator.getSeed()));
	}

	FoldIterator(List<DataRecord> records, Problem problem, int folds, boolean class0First,
			SeedGenerator seedGenerator) throws InvalidLicenseException {
		LicenseChecker.checkLicense();
		this.records = new ArrayList<>(records);
		this.modelingExclusive = problem.getModelingExclusiveDataset().getRecords();
		this.calibrationExclusive = problem.getCalibrationExclusiveDataset().getRecords();
		this.folds = folds;
		this.class0First = class0First;

		// A fold count of 0 fails here with ArithmeticException. A negative count, or more folds
		// than records, gives foldSize <= 0 and is rejected below.
		int foldSize = records.size() / folds;
		if (foldSize <= 0)
			throw new IllegalArgumentException("Using " + folds + " folds on a dataset of size " + records.size()
					+ " give less than 1 record per fold");
		// This is the remainder, from 0 to folds - 1, and the first that many folds get one extra
		// record. It goes negative in the loop, but only the > 0 test reads it.
		int nonAllocated = records.size() - (folds * foldSize);
		int startPoint = 0;
		foldBounds.add(0);
		for (int i = 0; i < folds - 1; i++) {
			startPoint += foldSize;
			if (nonAllocated > 0)
				startPoint++;
			nonAllocated--;
			foldBounds.add(startPoint);
		}
		// The last bound is always the record count, so the list holds folds + 1 entries and
		// next() can read index currentFold + 1.
		foldBounds.add(records.size());
	}

	@Override
	public boolean hasNext() {
		return currentFold < folds;
	}

	@Override
	public DataSplit next() {
		if (!hasNext())
			throw new NoSuchElementException();
		int startIndex = foldBounds.get(currentFold);
		currentFold++;
		int endIndex = foldBounds.get(currentFold);

		// The slice is copied because adding the calibration-exclusive records to a subList view
		// would insert them into records itself.
		List<DataRecord> calibration = new ArrayList<>(records.subList(startIndex, endIndex));
		List<DataRecord> training = new ArrayList<>(records.size() - calibration.size());
		training.addAll(records.subList(0, startIndex));
		training.addAll(records.subList(endIndex, records.size()));
		training.addAll(modelingExclusive);
		calibration.addAll(calibrationExclusive);
		// The reordering runs after the exclusive records are added, so they take part in it.
		if (class0First) {
			DataSplit.moveClassZeroFirst(training);
			DataSplit.moveClassZeroFirst(calibration);
		}
		return new DataSplit(training, calibration);
	}
}

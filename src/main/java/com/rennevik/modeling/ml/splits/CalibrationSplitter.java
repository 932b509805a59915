package com.rennevik.modeling.ml.splits;

import com.rennevik.modeling.SeedGenerator;
import com.rennevik.modeling.commons.auth.InvalidLicenseException;
import com.rennevik.modeling.commons.auth.LicenseChecker;
import com.rennevik.modeling.data.DataRecord;
import com.rennevik.modeling.data.Problem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Random;

/**
 * Gives a number of random splits, each drawing floor(calibrationRatio * n) of the normal records
 * for calibration and leaving the rest for training. Modelling-exclusive records always go to
 * training and calibration-exclusive records always to calibration.
 */
public class CalibrationSplitter implements Iterator<DataSplit> {

	private final List<DataRecord> records;
	private final List<DataRecord> modelingExclusive;
	private final List<DataRecord> calibrationExclusive;
	private final double calibrationRatio;
	private final int numSplits;
	private final boolean class0First;
	private final Random random;
	private int splitIndex = 0;

	/**
	 * @param class0First whether the first record of class 0 is moved to the front of each part
	 */
	public CalibrationSplitter(Problem problem, double calibrationRatio, int numSplits, boolean class0First,
			SeedGenerator seedGenerator) throws InvalidLicenseException {
		LicenseChecker.checkLicense();
		// Copied because each split copies this list again. The exclusive lists are only read,
		// never changed.
		this.records = new ArrayList<>(problem.getDataset().getRecords());
		this.modelingExclusive = problem.getModelingExclusiveDataset().getRecords();
		this.calibrationExclusive = problem.getCalibrationExclusiveDataset().getRecords();
		this.calibrationRatio = calibrationRatio;
		this.numSplits = numSplits;
		this.class0First = class0First;
		// The seed is drawn once, so the same seed gives the same sequence of splits.
		this.random = new Random(seedGenerator.getSeed());
	}

	@Override
	public boolean hasNext() {
		return splitIndex < numSplits;
	}

	@Override
	public DataSplit next() {
		if (!hasNext())
			throw new NoSuchElementException();
		splitIndex++;
		// The cast truncates: a ratio of 0.2 with 53 records gives 10 calibration records.
		int sampleCount = (int) (calibrationRatio * records.size());
		// A fresh copy for every split, so splits are drawn independently and a record can be in
		// calibration in several splits.
		List<DataRecord> training = new ArrayList<>(records);
		List<DataRecord> calibration = new ArrayList<>(sampleCount + calibrationExclusive.size());
		for (int i = 0; i < sampleCount; i++)
			calibration.add(training.remove(random.nextInt(training.size())));
		// Exclusive records are added after sampling, so they are never drawn.
		training.addAll(modelingExclusive);
		calibration.addAll(calibrationExclusive);
		if (class0First) {
			DataSplit.moveClassZeroFirst(training);
			DataSplit.moveClassZeroFirst(calibration);
		}
		return new DataSplit(training, calibration);
	}
}

/*
 * Yields numSplits stratified splits, all drawn from a single seeded Random that carries on from
 * one split to the next. The same seed therefore reproduces the same sequence of splits, while
 * each split in it still differs from the others.
 */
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
import java.util.TreeMap;

/**
 * Random calibration splits (as {@link CalibrationSplitter}) that draw the calibration part class by
 * class, floor(calibrationRatio * class size) records of each class, so both parts keep the class
 * proportions. The first record of class 0 is put first in each part.
 */
public class StratifiedCalibrationSplitter implements Iterator<DataSplit> {

	private final List<List<DataRecord>> classes;
	private final List<DataRecord> modelingExclusive;
	private final List<DataRecord> calibrationExclusive;
	private final double calibrationRatio;
	private final int numSplits;
	private final Random random;
	private int splitIndex = 0;

	public StratifiedCalibrationSplitter(Problem problem, double calibrationRatio, int numSplits,
			SeedGenerator seedGenerator) throws InvalidLicenseException {
		LicenseChecker.checkLicense();
		// Records are grouped once here; each call to next copies the groups, so drawing never
		// changes them.
		this.classes = byLabel(problem.getDataset().getRecords());
		this.modelingExclusive = problem.getModelingExclusiveDataset().getRecords();
		this.calibrationExclusive = problem.getCalibrationExclusiveDataset().getRecords();
		this.calibrationRatio = calibrationRatio;
		this.numSplits = numSplits;
		this.random = new Random(seedGenerator.getSeed());
	}

	/** The records grouped by label, in ascending label order */
	static List<List<DataRecord>> byLabel(List<DataRecord> records) {
		// Double keys in a TreeMap give the groups in ascending label order, one group per
		// distinct label.
		TreeMap<Double, List<DataRecord>> map = new TreeMap<>();
		for (DataRecord r : records)
			map.computeIfAbsent(r.getLabel(), k -> new ArrayList<>()).add(r);
		return new ArrayList<>(map.values());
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
		List<DataRecord> training = new ArrayList<>();
		List<DataRecord> calibration = new ArrayList<>();
		for (List<DataRecord> clazz : classes) {
			List<DataRecord> remaining = new ArrayList<>(clazz);
			// Rounds down per class: with ratio 0.3, a class of 7 gives 2 calibration records,
			// while a class of 3 gives 0 and stays wholly in training.
			int sampleCount = (int) (calibrationRatio * clazz.size());
			for (int i = 0; i < sampleCount; i++)
				calibration.add(remaining.remove(random.nextInt(remaining.size())));
			training.addAll(remaining);
		}
		// Records were appended class by class, so shuffling mixes the classes; the exclusive
		// records are appended afterwards and therefore sit at the end.
		Collections.shuffle(training, random);
		Collections.shuffle(calibration, random);
		training.addAll(modelingExclusive);
		calibration.addAll(calibrationExclusive);
		// Unlike CalibrationSplitter, this is always done; a part with no label-0 record is left
		// unchanged.
		DataSplit.moveClassZeroFirst(training);
		DataSplit.moveClassZeroFirst(calibration);
		return new DataSplit(training, calibration);
	}
}

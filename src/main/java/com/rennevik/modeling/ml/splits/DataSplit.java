package com.rennevik.modeling.ml.splits;

import com.rennevik.modeling.data.DataRecord;

import java.util.List;

/**
 * One split of the data: the records a model is trained on, and the records it is calibrated
 * (or tested) on.
 */
public class DataSplit {

	/**
	 * Lists are held by reference, not copied. Every getter returns the same list, so changes
	 * through any getter are visible to all.
	 */
	private List<DataRecord> training;
	private List<DataRecord> calibration;

	public DataSplit(List<DataRecord> training, List<DataRecord> calibration) {
		this.training = training;
		this.calibration = calibration;
	}

	public List<DataRecord> getTrainingRecords() {
		return training;
	}

	public List<DataRecord> training() {
		return training;
	}

	/**
	 * The calibration (or test) part, as are {@link #test()}, {@link #getCalibrationSet()} and
	 * {@link #getRecords()}.
	 */
	public List<DataRecord> getTestRecords() {
		return calibration;
	}

	public List<DataRecord> test() {
		return calibration;
	}

	public List<DataRecord> getCalibrationSet() {
		return calibration;
	}

	public List<DataRecord> getRecords() {
		return calibration;
	}

	public int getNumObservations() {
		return training.size() + calibration.size();
	}

	/** The smallest label of all records of the split */
	public double getMinObservation() {
		// With no records at all, the result is positive infinity; likewise, getMaxObservation
		// returns negative infinity.
		double min = Double.POSITIVE_INFINITY;
		for (DataRecord r : training)
			min = Math.min(min, r.getLabel());
		for (DataRecord r : calibration)
			min = Math.min(min, r.getLabel());
		return min;
	}

	/** The largest label of all records of the split */
	public double getMaxObservation() {
		double max = Double.NEGATIVE_INFINITY;
		for (DataRecord r : training)
			max = Math.max(max, r.getLabel());
		for (DataRecord r : calibration)
			max = Math.max(max, r.getLabel());
		return max;
	}

	public double getMinTarget() {
		return getMinObservation();
	}

	public double getMaxTarget() {
		return getMaxObservation();
	}

	/**
	 * Drops the references to the records; the split cannot be used afterwards.
	 */
	public void release() {
		// Afterwards the getters return null, and getNumObservations and the min and max methods
		// throw NullPointerException.
		training = null;
		calibration = null;
	}

	/**
	 * Moves the first record with label 0 to the front of the list, so that learners that take the
	 * label order from the first record see class 0 first.
	 */
	static void moveClassZeroFirst(List<DataRecord> records) {
		// An empty list, or one without a label 0, is left unchanged without an error. The label
		// is compared exactly with ==.
		if (records.isEmpty() || records.get(0).getLabel() == 0)
			return;
		for (int i = 1; i < records.size(); i++) {
			if (records.get(i).getLabel() == 0) {
				records.add(0, records.remove(i));
				return;
			}
		}
	}
}

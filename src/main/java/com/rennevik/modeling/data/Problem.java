/*
 * Groups three record sets, each starting as an empty Dataset: normal records, records used only
 * for modelling and records used only for calibration. Counting, emptiness, joining, cloning and
 * equality all go through every one of the three sets in turn, so none of them may be set to null.
 */
package com.rennevik.modeling.data;

/**
 * The data of a model: the normal records, the records used only for modelling (training) and the
 * records used only for calibration.
 */
public class Problem implements Cloneable {

	public enum RecordType {
		NORMAL, MODELING_EXCLUSIVE, CALIBRATION_EXCLUSIVE
	}

	private Dataset dataset = new Dataset();
	private Dataset modelingExclusiveDataset = new Dataset();
	private Dataset calibrationExclusiveDataset = new Dataset();

	public Dataset getDataset() {
		return dataset;
	}

	public void setDataset(Dataset dataset) {
		this.dataset = dataset;
	}

	public Dataset getModelingExclusiveDataset() {
		return modelingExclusiveDataset;
	}

	public void setModelingExclusiveDataset(Dataset modelingExclusiveDataset) {
		this.modelingExclusiveDataset = modelingExclusiveDataset;
	}

	public Dataset getCalibrationExclusiveDataset() {
		return calibrationExclusiveDataset;
	}

	public void setCalibrationExclusiveDataset(Dataset calibrationExclusiveDataset) {
		this.calibrationExclusiveDataset = calibrationExclusiveDataset;
	}

	/**
	 * The record count is the sum of the three sets, e.g. 100 normal + 20 modelling-only + 10
	 * calibration-only gives 130.
	 */
	public int getNumRecords() {
		return dataset.size() + modelingExclusiveDataset.size() + calibrationExclusiveDataset.size();
	}

	/**
	 * Takes the largest attribute count of the three sets rather than their sum, since all sets
	 * describe the same feature space, e.g. counts of 50, 48 and 0 give 50.
	 */
	public int getNumAttributes() {
		return Math.max(dataset.getNumAttributes(),
				Math.max(modelingExclusiveDataset.getNumAttributes(), calibrationExclusiveDataset.getNumAttributes()));
	}

	/**
	 * True only when all three sets are empty.
	 */
	public boolean isEmpty() {
		return getNumRecords() == 0;
	}

	/**
	 * Appends the records of the other problem, set by set, sharing the record objects.
	 */
	public void joinShallow(Problem other) throws IllegalArgumentException {
		// Checked before null, so joining a problem with itself is refused and no set is ever
		// appended onto itself.
		if (other == this)
			throw new IllegalArgumentException("Cannot join the problem with itself");
		if (other == null)
			throw new IllegalArgumentException("Cannot join the problem with a null reference");
		// Each set is joined with its counterpart, so records keep their record type after the
		// join.
		dataset.joinShallow(other.dataset);
		modelingExclusiveDataset.joinShallow(other.modelingExclusiveDataset);
		calibrationExclusiveDataset.joinShallow(other.calibrationExclusiveDataset);
	}

	@Override
	public Problem clone() {
		Problem clone = new Problem();
		// Each set is copied through Dataset.clone, so the clone gets its own set objects.
		clone.dataset = dataset.clone();
		clone.modelingExclusiveDataset = modelingExclusiveDataset.clone();
		clone.calibrationExclusiveDataset = calibrationExclusiveDataset.clone();
		return clone;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Problem))
			return false;
		Problem other = (Problem) o;
		// Two problems are equal only when all three pairs of sets are equal.
		return dataset.equals(other.dataset) && modelingExclusiveDataset.equals(other.modelingExclusiveDataset)
				&& calibrationExclusiveDataset.equals(other.calibrationExclusiveDataset);
	}
}

/*
 * DataRecord holds a numeric label and a list of sparse index:value features, and reads and writes
 * them as whitespace-separated "label index:value ..." text in SVM Light format. fromString guards
 * parse and turns any parse failure into an IllegalArgumentException, while toString writes the
 * same layout back. clone copies each feature into a new SparseFeatureImpl. equals compares the
 * label and the features in order, and hashCode uses only the label and the feature count.
 */
package com.rennevik.modeling.data;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

public class DataRecord implements Cloneable {

	private Double label;
	private List<SparseFeature> features;

	static {
		LoggerFactory.getLogger(DataRecord.class);
	}

	/**
	 * Starts with an empty, mutable feature list so that parse and clone can append to it; the
	 * label stays null until it is assigned.
	 */
	private DataRecord() {
		features = new ArrayList<SparseFeature>();
	}

	public DataRecord(Double label, List<SparseFeature> features) {
		this.features = features;
		this.label = label;
	}

	/**
	 * Take an example of a string in SVM Light format and recreate a
	 * corresponding record.
	 * 
	 * @param dataStr
	 *            a string using the SVM Light format
	 * @return a corresponding record
	 */
	public static DataRecord fromString(String dataStr) throws IllegalArgumentException {
		if (dataStr == null || dataStr.isEmpty()) {
			throw new IllegalArgumentException("DataRecord cannot be parsed from empty String");
		}
		try {
			return parse(dataStr);
		} catch (Exception e) {
			throw new IllegalArgumentException("Could not parse a valid DataRecord from String");
		}
	}

	protected static final DataRecord parse(String dataStr) {
		DataRecord data = new DataRecord();
		// For example, "1 3:0.5 7:2" gives label 1.0 and features (3, 0.5) and (7, 2.0); leading
		// whitespace yields an empty first token, so the label parse fails.
		String[] tokens = dataStr.split("\\s+");
		data.label = Double.valueOf(tokens[0]).doubleValue();
		for (int i = 1; i < tokens.length; ++i) {
			String[] tuples = tokens[i].split(":");
			// A token without a colon throws ArrayIndexOutOfBoundsException, which fromString
			// reports as IllegalArgumentException.
			data.features.add(new SparseFeatureImpl(Integer.parseInt(tuples[0]), Double.valueOf(tuples[1]).doubleValue()));
		}
		return data;
	}

	@Override
	public DataRecord clone() {
		DataRecord copy = new DataRecord();
		copy.label = new Double(this.label);

		for (SparseFeature feat : features) {
			copy.features.add(new SparseFeatureImpl(feat.getIndex(), feat.getValue()));
		}
		return copy;
	}

	/**
	 * @return the label
	 */
	public double getLabel() {
		return label;
	}

	/**
	 * @param label
	 *            the label to set
	 */
	public void setLabel(double label) {
		this.label = label;
	}

	/**
	 * @return the features
	 */
	public List<SparseFeature> getFeatures() {
		return features;
	}

	/**
	 * @param features
	 *            the features to set
	 */
	public void setFeatures(List<SparseFeature> features) {
		this.features = features;
	}

	public int getMaxFeatureIndex() {
		// Returns the last feature's index, which is the largest only when features are in
		// ascending index order; an empty list throws IndexOutOfBoundsException.
		return features.get(features.size() - 1).getIndex();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(features.size() * 5 + 5);
		sb.append(label);

		for (SparseFeature feat : features) {
			sb.append(' ').append(feat.getIndex()).append(':').append(feat.getValue());
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object dataObject) {
		if (this == dataObject) {
			return true;
		}
		if (!(dataObject instanceof DataRecord)) {
			return false;
		}

		DataRecord data = (DataRecord) dataObject;

		// Double.equals treats NaN as equal to NaN, but 0.0 and -0.0 as different.
		if (!label.equals(data.label)) {
			return false;
		}

		if (features.size() != data.features.size()) {
			return false;
		}

		for (int i = 0; i < features.size(); i++) {
			// Feature order matters, so the same features listed in a different order compare
			// unequal.
			if (!features.get(i).equals(data.features.get(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Uses only the label and feature count, which equal records always share.
		int result = label == null ? 0 : label.hashCode();
		return 31 * result + features.size();
	}
}

package com.rennevik.modeling.data;

import com.rennevik.util.Statistics;
import com.rennevik.modeling.commons.auth.InvalidLicenseException;
import com.rennevik.modeling.commons.auth.LicenseChecker;
import com.rennevik.modeling.encryption.EncryptionDetector;
import com.rennevik.modeling.encryption.EncryptionSpecification;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dataset implements Cloneable {

	private static final Logger logger = LoggerFactory.getLogger(Dataset.class);

	private List<DataRecord> records;

	public Dataset() {
		records = new ArrayList<>();
	}

	public Dataset(List<DataRecord> data) {
		records = data;
	}

	/**
	 * Reads one record per line; any parse or read failure becomes an IOException that keeps only
	 * the message.
	 */
	public static Dataset fromSparseFile(InputStream inputStream) throws IOException {

		Dataset data = new Dataset();
		List<DataRecord> dataList = new ArrayList<DataRecord>();

		try (InputStream wrappedStream = Statistics.wrapStream(inputStream);
				BufferedReader dataInput = new BufferedReader(new InputStreamReader(wrappedStream))) {

			String dataStr = dataInput.readLine();
			while (dataStr != null) {
				dataList.add(DataRecord.parse(dataStr));
				dataStr = dataInput.readLine();
			}
		} catch (Exception ex) {
			throw new IOException(ex.getMessage());
		}
		data.records = dataList;
		logger.debug("Parsed " + dataList.size() + " lines from Sparse Data Stream");

		return data;
	}

	public static Dataset fromSparseFile(InputStream inputStream, EncryptionSpecification decryptionSpec)
			throws IOException, InvalidKeyException {

		if (decryptionSpec == null)
			throw new InvalidKeyException("Must send a IEncryptionSpec when calling this method");

		InputStream decryptedStream = decryptionSpec.decryptStream(inputStream);
		return Dataset.fromSparseFile(decryptedStream);
	}

	/**
	 * @return the data
	 */
	public List<DataRecord> getRecords() {
		return records;
	}

	/**
	 * @param records
	 *            the records to set
	 */
	public void setRecords(List<DataRecord> records) {
		this.records = records;
	}

	public void addRecord(DataRecord record) {
		records.add(record);
	}

	/**
	 * Returns the largest last-feature index over non-null records, 0 for an empty dataset; each
	 * record must have at least one feature.
	 */
	public int getNumAttributes() {
		int maxIndex = 0;
		for (DataRecord rec : records) {
			if (rec != null && rec.getMaxFeatureIndex() > maxIndex)
				maxIndex = rec.getMaxFeatureIndex();
		}

		return maxIndex;
	}

	public Map<Double, Integer> getLabelFrequencies() {
		Map<Double, Integer> count = new HashMap<Double, Integer>();
		for (DataRecord rec : records) {
			Double label = rec.getLabel();

			if (count.containsKey(label)) {
				count.put(label, count.get(label) + 1);
			} else {
				count.put(label, 1);
			}
		}
		return count;
	}

	public void clear() {
		records.clear();
	}

	public boolean isEmpty() {
		return records.isEmpty();
	}

	/**
	 * *************************************************************************
	 * ********************** Reading and Writing
	 * *************************************************************
	 */

	/**
	 * Reads unencrypted data into the dataset
	 * 
	 * @param inputStream
	 *            the stream to read records from
	 * @throws IOException
	 *             if the records could not be read
	 */
	public void readRecordsFromStream(InputStream inputStream) throws IOException {

		Dataset data = Dataset.fromSparseFile(inputStream);
		records.addAll(data.records);
	}

	/**
	 * Reading data into the dataset. Data can be either encrypted,
	 * compressed/encoded or unencrypted/uncompressed
	 * 
	 * @param inputStream
	 *            the stream to read records from
	 * @param decSpec
	 *            the specification used for decrypting an encrypted stream
	 * @throws IOException
	 *             if the records could not be read
	 * @throws InvalidKeyException
	 *             if the stream is encrypted and cannot be decrypted
	 */
	public void readRecordsFromStream(InputStream inputStream, EncryptionSpecification decSpec) throws IOException, InvalidKeyException {

		// Buffering lets the encryption checks below peek at the stream before it is read as
		// records.
		inputStream = new BufferedInputStream(inputStream);

		try {
			if (decSpec != null && decSpec.isStreamEncryptedSpecific(inputStream)) {
				readRecordsFromStream(decSpec.decryptStream(inputStream));
			} else if (EncryptionDetector.isEncrypted(inputStream)) {
				throw new InvalidKeyException("The stream is encrypted, need to pass an IEncryptionSpec");
			} else {
				readRecordsFromStream(inputStream);
			}
		} catch (NumberFormatException nfe) {
			logger.debug("NumberFormatException thrown in readDataFromStream(stream, spec)", nfe);
			throw new InvalidKeyException("The stream is encrypted, need to pass an IEncryptionSpec");
		}
	}

	/**
	 * Writes the records to a stream, optionally gzip-compressed
	 * 
	 * @param outputStream
	 *            the stream to write to
	 * @param gzipData
	 *            whether the output should be gzip-compressed
	 * @throws IOException
	 *             if writing fails
	 * @throws InvalidLicenseException
	 *             if no valid license is present
	 */
	public void writeRecordsToStream(OutputStream outputStream, boolean gzipData) throws IOException, InvalidLicenseException {

		// The license is checked before anything is written; on failure the stream is left
		// untouched.
		LicenseChecker.checkLicense();

		if (gzipData) {
			outputStream = new GZIPOutputStream(outputStream);
		}

		// Closing the writer also closes the given stream and, when gzipping, writes the gzip
		// trailer.
		try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputStream))) {

			for (DataRecord rec : records) {
				bw.write(rec.toString());
				bw.newLine();
			}
		}
	}

	/**
	 * Write data to a Stream using a IEncryptionSpec
	 * 
	 * @param outputStream
	 *            the stream to write to
	 * @throws IOException
	 *             if writing fails
	 * @throws InvalidLicenseException
	 *             if no valid license is present
	 * @throws InvalidKeyException
	 *             if no encryption specification is given
	 */
	public void writeRecordsToStream(OutputStream outputStream, EncryptionSpecification encSpec) throws IOException, InvalidLicenseException, InvalidKeyException {

		if (encSpec == null) {
			throw new InvalidKeyException("Cannot send null as Encryption Specification ");
		}

		OutputStream encryptStream = encSpec.encryptStream(outputStream);
		writeRecordsToStream(encryptStream, false);
	}

	/**
	 * Dump data to a String by concatenating Strings for all records, each
	 * record separated by a return character '\n'.
	 * 
	 * @return a serialization of the data
	 */
	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer(records.size() * 20);

		for (DataRecord data : records) {
			sb.append(data.toString()).append('\n');
		}

		// Drops the trailing '\n' so records are separated, not terminated, by newlines.
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}

	public void shuffle() {
		shuffle(System.currentTimeMillis());
	}

	public void shuffle(long seed) {

		// Empties this list while drawing from it, then swaps in the new one; other holders of the
		// old list see it emptied.
		List<DataRecord> shuffledSjdata = new ArrayList<DataRecord>(records.size());
		Random r = new Random(seed);

		while (records.size() > 0) {
			int randIndex = r.nextInt(records.size());
			shuffledSjdata.add(records.remove(randIndex));
		}
		records = shuffledSjdata;
	}

	@Override
	public boolean equals(Object dataObject) {

		if (this == dataObject) {
			return true;
		}

		if (!(dataObject instanceof Dataset)) {
			logger.debug("object not a Problem");
			return false;
		}

		Dataset data = (Dataset) dataObject;

		if (records.size() != data.records.size()) {
			logger.debug("Dataset-size not equal: " + records.size() + " vs. " + data.records.size());
			return false;
		}

		for (int i = 0; i < records.size(); i++) {
			if (!records.get(i).equals(data.records.get(i))) {
				logger.debug("DataRecord not the same at index " + i + ", records: " + records.get(i) + " vs. " + data.records.get(i));
				return false;
			}
		}
		return true;
	}

	@Override
	public Dataset clone() {
		Dataset clone = new Dataset();
		for (DataRecord rec : records) {
			DataRecord copy = rec.clone();
			clone.records.add(copy);
		}

		return clone;
	}

	public Dataset[] splitRandom(double fraction) throws IllegalArgumentException {
		return splitRandom(fraction, System.currentTimeMillis());
	}

	public Dataset[] splitRandom(double fractionSecond, long seed) throws IllegalArgumentException {

		if (fractionSecond <= 0.0 || fractionSecond >= 1.0) {
			throw new IllegalArgumentException("Splitting fraction must be within range (0.0, 1.0)");
		}
		// With 10 records and fraction 0.3, ceil(3.0)=3, so 7 records are moved to the second part
		// and 3 remain in the first.
		int sizeSecond = records.size() - (int) Math.ceil(records.size() * fractionSecond);

		// The first part starts as a deep copy, so this dataset is left unchanged.
		Dataset first = clone();
		Dataset second = new Dataset();
		second.records = new ArrayList<DataRecord>(sizeSecond);

		Random r = new Random(seed);
		for (int i = 0; i < sizeSecond; i++) {
			int index = r.nextInt(first.records.size());
			DataRecord tempData = first.records.remove(index);
			second.records.add(tempData);
		}

		return new Dataset[] { first, second };
	}

	public Dataset[] splitStratisfied(double secondPart) throws IllegalArgumentException, IllegalAccessException {
		return splitStratisfied(secondPart, System.currentTimeMillis());
	}

	public Dataset[] splitStratisfied(double fractionSecond, long seed) throws IllegalArgumentException, IllegalAccessException {

		if (fractionSecond <= 0.0 || fractionSecond >= 1.0) {
			throw new IllegalArgumentException("Splitting fraction must be within range (0.0, 1.0)");
		}

		if (records.isEmpty()) {
			return new Dataset[] { new Dataset(), new Dataset() };
		}

		List<DataRecord> zero = new ArrayList<DataRecord>();
		List<DataRecord> one = new ArrayList<DataRecord>();

		for (DataRecord rec : records) {
			// Labels must be exactly 0.0 or 1.0; any other value aborts the split.
			if (rec.getLabel() == 0.0) {
				zero.add(rec.clone());
			} else if (rec.getLabel() == 1.0) {
				one.add(rec.clone());
			} else {
				throw new IllegalAccessException("Stratisfied splitting is only supported for binary classification");
			}
		}

		double class0fraction = (double) zero.size() / records.size();
		logger.debug("Found class-ratios to be: 0.0=" + zero.size() + ", 1.0=" + one.size() + " and class0-fraction to be=" + class0fraction);

		if (zero.isEmpty() || one.isEmpty()) {
			throw new IllegalAccessException("Cannot perform a stratisfied split of dataset with number of records=[" + zero.size() + ", " + one.size() + "]");
		}

		Dataset second = new Dataset();
		Random r = new Random(seed);

		// With 10 records, 4 of class 0 and fraction 0.5: round(0.5*0.4*10)=2 of class 0 and
		// round(0.5*0.6*10)=3 of class 1 go to the second part.
		int numOfClass0 = (int) Math.round(fractionSecond * class0fraction * records.size());
		int numOfClass1 = (int) Math.round(fractionSecond * (double) (1.0 - class0fraction) * records.size());

		for (int i = 0; i < numOfClass0; i++) {
			DataRecord tempData = zero.remove(r.nextInt(zero.size()));
			second.records.add(tempData);
		}

		for (int i = 0; i < numOfClass1; i++) {
			DataRecord tempData = one.remove(r.nextInt(one.size()));
			second.records.add(tempData);
		}

		Dataset first = new Dataset();
		first.records.addAll(zero);
		first.records.addAll(one);

		logger.debug("Dataset1: 0.0=" + numOfClass0 + ", 1.0=" + numOfClass1 + ", Dataset2: 0.0=" + zero.size() + ", 1.0=" + one.size());

		// Both parts are shuffled because they were built class by class.
		first.shuffle(seed);
		second.shuffle(seed);

		return new Dataset[] { first, second };
	}

	/**
	 * Splits out a part from the current data and returns it. The current data
	 * is NOT altered. The second part contains all from
	 * splitValue*this.getSize() and including that index.
	 * 
	 * If you want to use this for k-fold crossvalidation, remember to shuffle
	 * first!
	 * 
	 * @param fractionSecond
	 *            the fraction that should go to the first part of the split.
	 * @return an array of length 2, where [0] is one part and [1] the other.
	 * @throws IllegalArgumentException
	 *             if splitValue is <= 0.0 or >= 1.0, then exception is thrown.
	 */

	public Dataset[] splitStatic(double fractionSecond) throws IllegalArgumentException {

		if (fractionSecond <= 0.0 || fractionSecond >= 1.0) {
			throw new IllegalArgumentException("Splitting fraction must be within range (0.0, 1.0)");
		}
		// With 10 records and fraction 0.3 the split index is 3, so the second part holds records
		// 3..9.
		int splitIndex = (int) Math.ceil(fractionSecond * records.size());

		return splitStatic(splitIndex);
	}

	public Dataset[] splitStatic(int index) throws IllegalArgumentException {

		if (index < 0) {
			throw new IllegalArgumentException("Cannot split at a negative index");
		}

		// An index equal to the size would leave the second part empty, so it is rejected.
		if (index >= records.size()) {
			throw new IllegalArgumentException("Cannot split at index " + index + ", dataset is only " + records.size() + " records big");
		}

		Dataset first = clone();
		Dataset second = new Dataset();
		second.records = new ArrayList<DataRecord>(records.size() - index);

		// The loop bound uses this dataset's size while removing from the copy, so removing at the
		// fixed index takes each following record in turn.
		for (int i = index; i < records.size(); i++) {
			DataRecord tempData = first.records.remove(index);
			second.records.add(tempData);
		}

		return new Dataset[] { first, second };
	}

	/**
	 * Appends deep copies of all records of the other dataset to this
	 * dataset.
	 * 
	 * @param other
	 *            the other Dataset
	 */
	public void join(Dataset other) throws IllegalArgumentException {

		if (this == other) {
			throw new IllegalArgumentException("Cannot join the dataset with itself");
		}

		if (other == null) {
			throw new IllegalArgumentException("Cannot join the dataset with a null reference");
		}

		for (DataRecord d : other.records) {
			records.add(d.clone());
		}
	}

	/**
	 * Shares record objects with the other dataset; when this one is empty it adopts the other's
	 * list itself, so later changes affect both.
	 */
	public void joinShallow(Dataset other) throws IllegalArgumentException {

		if (other == this) {
			throw new IllegalArgumentException("Cannot join the dataset with itself");
		}

		if (other == null) {
			throw new IllegalArgumentException("Cannot join the dataset with a null reference");
		}

		if (records == null || records.isEmpty()) {
			logger.debug("Current Dataset is empty, just point at the other dataset");
			records = other.records;
		} else {
			logger.debug("Appending data from the other dataset");
			records.addAll(other.records);
		}
	}

	/**
	 * Strategies for handling records with equal features, including ties
	 * between class-labels
	 */

	public enum FilterStrategy {
		CLASSIFICATION_KEEP_0, CLASSIFICATION_KEEP_1, CLASSIFICATION_REMOVE_TIES, CLASSIFICATION_USE_VOTING, REGRESSION_REMOVE_TIES, REGRESSION_USE_AVG
	}

	public void filter(FilterStrategy s) {
		filter(s, 0.0);
	}

	public void filter(FilterStrategy s, double maxDiffForEquality) throws IllegalArgumentException {

		if (s == FilterStrategy.REGRESSION_REMOVE_TIES) {
			if (maxDiffForEquality < 0.0) {
				throw new IllegalArgumentException("maxDiffForEquality must be larger or equal to 0");
			}
		}

		List<Double> labels = new ArrayList<Double>();

		// For each record, later records with the same features are folded into it and their
		// labels collected; the survivor at i takes the resolved label.
		for (int i = 0; i < records.size(); i++) {
			labels.clear();
			labels.add(records.get(i).getLabel());

			for (int j = i + 1; j < records.size(); j++) {
				if (Statistics.sameFeatures(records.get(j).getFeatures(), records.get(i).getFeatures())) {
					labels.add(records.get(j).getLabel());
					// Stepping j back keeps the record that shifts into position j from being
					// skipped.
					records.remove(j);
					j--;
				}
			}

			if (labels.size() > 1) {
				/** remove class-ties and handle outlier values **/
				switch (s) {

				case CLASSIFICATION_KEEP_0:
					if (labels.contains(new Double(0.0))) {
						records.get(i).setLabel(0.0);
					}
					break;

				case CLASSIFICATION_KEEP_1:
					if (labels.contains(new Double(1.0))) {
						records.get(i).setLabel(1.0);
					}
					break;

				case CLASSIFICATION_REMOVE_TIES:
					if (labels.contains(new Double(0.0)) && labels.contains(new Double(1.0))) {
						records.remove(i);
					}
					// Steps i back even when nothing was removed, so a tie with identical labels
					// is visited again and left as it is, since its duplicates are already gone.
					i--;
					break;

				case CLASSIFICATION_USE_VOTING:
					int class0Freq = Collections.frequency(labels, new Double(0.0));
					int class1Freq = Collections.frequency(labels, new Double(1.0));
					// A tie in votes gives label 1.0; labels other than 0.0 and 1.0 count toward
					// neither class.
					records.get(i).setLabel(class0Freq > class1Freq ? 0.0 : 1.0); // If class ties, use class1
					break;

				case REGRESSION_REMOVE_TIES:
					boolean discardData = false;
					for (int label = 1; label < labels.size(); label++) {
						// Every label is compared with the first record's label, not with each
						// other; with a tolerance of 0.5, labels 1.0, 1.4 and 1.6 are removed
						// because 0.6 > 0.5.
						if (Math.abs(labels.get(0) - labels.get(label)) > maxDiffForEquality) {
							records.remove(i);
							i--;
							discardData = true;
							break;
						}
					}
					if (!discardData) {
						records.get(i).setLabel(Statistics.mean(labels));
					}
					break;

				case REGRESSION_USE_AVG:
					records.get(i).setLabel(Statistics.mean(labels));
					break;
				default:
					throw new IllegalArgumentException("Not implemented Problem.filter for enum: " + s);
				}
			}
		}
	}

	public int size() {
		return records.size();
	}
}

package com.rennevik.modeling.data;

import com.rennevik.modeling.ICPDataset;
import com.rennevik.modeling.encryption.BaseEncryptionSpec;
import com.rennevik.modeling.encryption.IEncryptionSpec;
import com.rennevik.modeling.support.access.AccessGuard;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a dataset (records and their y values) stored as regular Java Lists of arrays
 *
 */
public class Problem {

    private static final Logger logger = LoggerFactory.getLogger(Problem.class);

    protected SparseMatrix matrix;
    protected List<Double> y;

    // ==============================================================//
    public Problem() {
        this.matrix = new SparseMatrix();
        this.y = new ArrayList<>();
    }

    /**
     * Loads the data from a file in SVM Light sparse file format
     *
     * @param sparseDataStream the data stream to read from
     * @return an SVM dataset as a valid SVM Problem
     * @throws IOException if the stream could not be read
     */
    public static Problem fromSparseFile(InputStream sparseDataStream) throws IOException {
        // Reads one record per line: the first whitespace-separated token is y and every later
        // token must be index:value. A blank line, a missing colon or a non-numeric token throws
        // (NumberFormatException or ArrayIndexOutOfBoundsException), so an empty stream is the
        // only way to get an empty Problem.
        Problem p = new Problem();

        sparseDataStream = ICPDataset.unwrapStream(sparseDataStream);
        BufferedReader reader = new BufferedReader(new InputStreamReader(sparseDataStream));
        String line = reader.readLine();
        List<ISparseFeature[]> newDataset = new ArrayList<>();
        List<Double> newY = new ArrayList<>();

        int lineNbr = 0;
        while (line != null) {
            // A line with leading whitespace splits into an empty first token, so
            // Double.valueOf("") throws NumberFormatException rather than skipping the line.
            String[] parts = line.split("\\s+");
            newY.add(Double.valueOf(parts[0]));

            // Features keep file order; nothing sorts them or checks for duplicate indexes, so "1
            // 5:1 2:3 5:4" yields three features with index 5 twice.
            SparseFeature[] newSingleLine = new SparseFeature[parts.length - 1];
            for (int i = 1; i < parts.length; i++) {
                String[] parts2 = parts[i].split(":");
                int attribute = Integer.parseInt(parts2[0]);
                double value = Double.valueOf(parts2[1]);

                newSingleLine[i - 1] = new SparseFeature(attribute, value);
            }
            newDataset.add(newSingleLine);
            line = reader.readLine();

            lineNbr++;
        }

        logger.debug(new StringBuilder("Parsed ").append(lineNbr).append(" lines from Sparse Data Stream").toString());
        // The reader is closed only on success; a parse exception leaves the underlying stream
        // open for the caller.
        reader.close();

        // matrix and y are built from the same loop, so they always hold one y per row in the same
        // order.
        p.matrix = new SparseMatrix(newDataset);
        p.y = newY;

        return p;
    }

    /**
     * Loads the data from a file in SVM Light sparse file format that's encrypted using the IEncryptionSpec
     *
     * @param sparseEncryptedDataStream the data stream to read from
     * @param spec the specification used to decrypt the stream
     * @return an SVM dataset as a valid SVM Problem
     * @throws IOException if the stream could not be read
     * @throws IllegalAccessException if no IEncryptionSpec was given
     */
    public static Problem fromSparseFile(InputStream sparseEncryptedDataStream, IEncryptionSpec spec) throws IOException,
            IllegalAccessException {

        if (spec == null) {
            throw new IllegalAccessException("Must send a IEncryptionSpec when calling this method");
        }

        // Decryption happens before parsing, so a wrong spec surfaces as a parse exception from
        // the plain overload.
        return fromSparseFile(spec.decryptStream(sparseEncryptedDataStream));
    }

//=========================================================================//
    /**
     * Gets the number of samples (rows) in the dataset
     *
     * @return number of samples in the dataset
     */
    public int getNumRecords() {
        return this.matrix.getNumRecords();
    }

    /**
     * Gets the number of attributes (columns) in the dataset (assuming known
     * field-size attributes.
     *
     * @return number of attributes in the dataset
     */
    public int getNumAttributes() {
        return this.matrix.getNumAttributes();
    }

    /**
     * Gets the dataset as a list of rows in the format of <b>x[sample#][attribute#]</b>
     *
     * @return the dataset as a list of rows in the format of
     * <b>x[sample#][attribute#]</b>
     */
    public List<ISparseFeature[]> getDataset() {
        return this.matrix.getDataset();
    }

    /**
     * Sets the matrix, but not the <b>y</b> array
     *
     * @param dataset new dataset to set
     */
    public void setDataset(List<ISparseFeature[]> dataset) {
        this.matrix = new SparseMatrix(dataset);
    }

    /**
     * Sets the matrix, but not the <b>y</b> array
     *
     * @param newMatrix new matrix to set
     */
    public void setDataset(SparseMatrix newMatrix) {
        if (newMatrix == null) {
            this.matrix = new SparseMatrix();
        } else {
            this.matrix = newMatrix;
        }
    }

    /**
     * Gets the <b>y</b> array
     *
     * @return the y array
     */
    public List<Double> getY() {
        return this.y;
    }

    /**
     * Sets the <b>y</b> array
     *
     * @param newY new y to set
     */
    public void setY(List<Double> newY) {
        this.y = newY;
    }

    /**
     * Clears the entire dataset, removing all records and attributes
     */
    public void clear() {
        // y is cleared first; if y was replaced by an unmodifiable list through setY, the matrix
        // is left untouched when clear throws.
        this.y.clear();
        this.matrix.clear();
    }

    /**
     * Reads more data into the current problem, joins the old data with the new from data stream where
     * each row is the sparse data format: <b>y</b> <b>attributeNbr#</b>:<b>value</b>
     * <b>attributeNbr#</b>:<b>value</b>...
     * <p>
     * For example: <b>1</b> 2:1.2 5:4.1 13:8.2
     * <p>
     * <p>
     * where <b>y</b> is the class label, <b>attributeNbr</b> is the number indicating the attribute (seen from left to right), <b>value</b> is
     * the actual value the given row has for the particular attribute
     * <p>
     * It is also possible to skip some attributes. For example, looking at the following dataset:
     * <p>
     * <code>
     * 2:123 3:45
     * 2:4 5:6
     * 2:82 9:41 10:99
     * 3:63
     * <code>
     *
     * The first row has attributes 2-3, the second row has attributes 2 and 5, the third has attributes 2, 9 and 10 and the last
     * one only has attribute 3.
     *
     * @param dataStream the data stream to read from
     * @throws IOException if the stream could not be read
     */
    public void readDataFromStream(InputStream dataStream) throws IOException {
        // The parsed rows are appended without validating them against this Problem, so y and
        // matrix stay aligned only if both were aligned before the call.
        Problem newProblem = Problem.fromSparseFile(dataStream);

        // Maybe throw an exception if the problem's number of indexes
        // are different from the current one?

        // Transfer the right bits of data
        this.y.addAll(newProblem.y);
        // Shallow join: the appended rows are the arrays just parsed, so no other Problem shares
        // them.
        this.matrix.joinShallow(newProblem.matrix);
    }

    /**
     * Reads more data into the current problem, joins the old data with the new from data stream where
     * each row is the sparse data format: <b>y</b> <b>attributeNbr#</b>:<b>value</b>
     * <b>attributeNbr#</b>:<b>value</b>...
     * <p>
     * For example: <b>1</b> 2:1.2 5:4.1 13:8.2
     * <p>
     * <p>
     * where <b>y</b> is the class label, <b>attributeNbr</b> is the number indicating the attribute (seen from left to right), <b>value</b> is
     * the actual value the given row has for the particular attribute
     * <p>
     * It is also possible to skip some attributes. For example, looking at the following dataset:
     * <p>
     * <code>
     * 2:123 3:45
     * 2:4 5:6
     * 2:82 9:41 10:99
     * 3:63
     * <code>
     *
     * The first row has attributes 2-3, the second row has attributes 2 and 5, the third has attributes 2, 9 and 10 and the last
     * one only has attribute 3.
     *
     * @param dataStream the data stream to read from
     * @param spec       (optional) the specification of how the stream is encrypted
     * @throws IOException            if the stream could not be read
     * @throws IllegalAccessException if the stream is encrypted and no IEncryptionSpec was passed
     */
    public void readDataFromStream(InputStream dataStream, final IEncryptionSpec spec) throws IOException, IllegalAccessException {
        // The buffer lets the encryption checks peek at the stream head and still hand the full
        // stream to the parser afterwards.
        BufferedInputStream buffStream = new BufferedInputStream(dataStream);

        try {
            // The spec-specific check goes first, so a stream this spec can decrypt is never
            // rejected by the generic encrypted test below.
            if (spec != null && spec.isStreamEncryptedSpecific(buffStream)) {
                this.readDataFromStream(spec.decryptStream(buffStream));
            } else if (BaseEncryptionSpec.isEncrypted(buffStream)) {
                throw new IllegalAccessException("The stream is encrypted, need to pass an IEncryptionSpec");
            } else {
                this.readDataFromStream(buffStream);
            }

        } catch (IllegalAccessException e) {
            logger.debug("IllegalAccessException in readDataFromStream(stream, spec)", e);
            throw e;
        } catch (NumberFormatException nfe) {
            // Any number that fails to parse is reported as an encrypted stream, so a plain but
            // malformed file also ends up here with the same message.
            logger.debug("NumberFormatException thrown in readDataFromStream(stream, spec)", nfe);
            // A parse failure is reported as an encrypted stream
            throw new IllegalAccessException("The stream is encrypted, need to pass an IEncryptionSpec");
        }

    }

    /**
     * Write the entire dataset (X, Y) to an output stream
     *
     * @param outputStream the stream to write to
     * @param gzipData     indicates if the output will be gzipped as it's written
     * @throws IOException            if there are problems with writing to the stream
     */
    public void writeProblemToStream(OutputStream outputStream, boolean gzipData) throws IOException,
            IllegalAccessException {

        // Writing is refused before any stream is wrapped or written, so a failed check leaves the
        // output stream untouched.
        AccessGuard.verify();

        // Potentially add compression to output
        OutputStream verbatimStream = outputStream;
        if (gzipData) {
            // GZIPOutputStream writes its header at construction, so the gzip header is written
            // even for an empty dataset.
            verbatimStream = new GZIPOutputStream(outputStream);
        }

        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(verbatimStream));

        List<ISparseFeature[]> sparseData = matrix.getDataset();

        // Rows come from the matrix and labels from y by the same index; a y shorter than the
        // matrix throws IndexOutOfBoundsException midway through the output.
        for (int currLine = 0; currLine < sparseData.size(); currLine++) {
            bw.write(String.valueOf(y.get(currLine)));

            for (int inner = 0; inner < sparseData.get(currLine).length; inner++) {
                // The output is the same "y index:value ..." layout that fromSparseFile reads, so
                // a written Problem can be read back. Doubles are written with Double.toString,
                // e.g. "1.0 2:0.5".
                bw.write(" " + sparseData.get(currLine)[inner].getIndex() + ":"
                        + sparseData.get(currLine)[inner].getValue());
            }

            bw.newLine();
        }

        // Closing the writer also closes the caller's stream and, when gzipped, writes the gzip
        // trailer; without close the gzip output would be truncated.
        bw.close();
    }

    /**
     * Write the entire dataset (X, Y) to an encrypted output stream
     *
     * @param encryptedOutStream the stream to write to
     * @param spec               the encryption spec to use for encrypting the stream
     * @throws IOException              if there are problems with writing to the stream
     * @throws IllegalArgumentException if the IEncryptionSpec was null
     */
    public void writeProblemToEncryptedStream(OutputStream encryptedOutStream, final IEncryptionSpec spec)
            throws IllegalArgumentException, IOException, IllegalAccessException {
        if (spec == null) {
            throw new IllegalArgumentException("Cannot send null as Encryption Specification ");
        }
        OutputStream spoofStream = spec.encryptStream(encryptedOutStream);

        // No gzip here: the encrypted stream receives plain text, and closing inside
        // writeProblemToStream finishes the encrypted stream.
        this.writeProblemToStream(spoofStream, false);
    }

    /**
     * Gets the SVM dataset as a string in the SVMProblem format (sparse)
     *
     * @return the dataset as a string representation
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        List<ISparseFeature[]> sparseData = matrix.getDataset();
        for (int currLine = 0; currLine < sparseData.size(); currLine++) {
            // Same line layout as writeProblemToStream, so toString output can be parsed by
            // fromSparseFile.
            sb.append(y.get(currLine));

            for (int inner = 0; inner < sparseData.get(currLine).length; inner++) {
                sb.append(" " + sparseData.get(currLine)[inner].getIndex() + ":"
                        + sparseData.get(currLine)[inner].getValue());
            }
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Shuffles the records (X, Y) using the current system's timestamp as seed
     */
    public void shuffle() {
        // Time-based seed: two calls within the same millisecond produce the same order.
        this.shuffle(System.currentTimeMillis());
    }

    /**
     * Randomizes the order of the records in the dataset
     *
     * @param seed the seed to randomize by
     */
    public void shuffle(long seed) {
        // Place the data here
        List<Double> newY = new ArrayList<>();
        List<ISparseFeature[]> newDataset = new ArrayList<>();

        // This works on the live list from the matrix and empties it while drawing, so an
        // exception midway leaves the Problem partly emptied.
        List<ISparseFeature[]> dataset = this.matrix.getDataset();
        Random randGen = new Random(seed);

        // Draws one remaining row at a time and removes the same index from dataset and y, keeping
        // each label with its row. With n rows this costs O(n^2) removals on an ArrayList.
        while (dataset.size() > 0) {
            // Get a random number between 0 and dataset.length (remaining entries)
            int rndNbr = randGen.nextInt(dataset.size());
            // Add this entry
            newDataset.add(dataset.get(rndNbr));
            newY.add(this.y.get(rndNbr));
            // Remove it from the original
            dataset.remove(rndNbr);
            this.y.remove(rndNbr);
        }

        // Now, overwrite dataset and y
        this.y = newY;
        // The new dataset replaces the old one; the emptied list is no longer used.
        this.matrix.setDataset(newDataset);
    }

    /**
     * Ensures that both Y and the matrix contain the exact same elements
     * and the same number of records.
     *
     * @param other the problem to compare
     * @return true if the datasets and Y are the same. Otherwise false.
     */
    @Override
    public boolean equals(Object other) {

        if (this == other) {
            return true;
        }

        if (!(other instanceof Problem)) {
            logger.debug("object not a Problem");
            return false;
        }

        Problem otherProblem = (Problem) other;

        // Rows and labels are checked separately, so a Problem whose y and matrix sizes disagree
        // can still compare equal to another with the same mismatch.
        if (this.matrix.getNumRecords() != otherProblem.matrix.getNumRecords()) {
            logger.debug(new StringBuilder("Dataset-size not equal: ").append(this.matrix.getNumRecords())
                    .append(" vs. ").append(otherProblem.matrix.getNumRecords()).toString());
            return false;
        }

        if (this.y.size() != otherProblem.y.size()) {
            logger.debug(new StringBuilder("Y-list not the same size: ").append(this.y.size()).append(" vs. ")
                    .append(otherProblem.y.size()).toString());
            return false;
        }

        // Ensure each row in y are the same
        for (int i = 0; i < this.y.size(); i++) {
            // Labels are compared with Double.equals, so NaN equals NaN, but 0.0 and -0.0 are not
            // equal.
            if (!this.y.get(i).equals(otherProblem.y.get(i))) {
                logger.debug(new StringBuilder("Y-list not the same at index ").append(i).append(", value: ")
                        .append(this.y.get(i)).append(" vs. ").append(otherProblem.y.get(i)).toString());
                return false;
            }
        }

        // This second loop repeats the same check as the loop above and always passes once that
        // one has.
        for (int i = 0; i < this.y.size(); i++) {
            if (!this.y.get(i).equals(otherProblem.y.get(i))) {
                logger.debug(new StringBuilder("Y-list not the same at index ").append(i).append(", value: ")
                        .append(this.y.get(i)).append(" vs. ").append(otherProblem.y.get(i)).toString());
                return false;
            }
        }

        // Row comparison is left to SparseMatrix.equals, so equality also depends on how it treats
        // feature order.
        return this.matrix.equals(otherProblem.matrix);

    }

    /**
     * Performs a <i>deep</i> clone, meaning both the y array and the matrix will be copied too
     *
     * @return a deep copy of this Problem
     */
    @Override
    public Problem clone() {

        Problem other = new Problem();
        List<Double> newY = new ArrayList<>(this.y.size());
        for (Double d : y) {
            // Double is immutable, so this copy only makes new boxes; the values are identical.
            newY.add(new Double(d));
        }
        other.setY(newY);

        // The deep copy of rows depends on SparseMatrix.clone; the copy shares no y list with this
        // Problem.
        other.matrix = this.matrix.clone();

        return other;
    }

    /**
     * Splits the underlying Problem in a somewhat randomized manner (using the current system time as seed) into training and test problem
     *
     * @param fractionToUseForTest Indicates how much of the problem should be kept in the training problem, range (0.0, 1.0)
     * @return an array of Problem, where the first index is a new problem with the training data and the second index is a problem with the test data
     * @throws IllegalArgumentException if fraction is outside range (0.0, 1.0)
     */
    public Problem[] splitRandom(double fractionToUseForTest) throws IllegalArgumentException {
        // Time-based seed: two splits within the same millisecond select the same rows.
        return this.splitRandom(fractionToUseForTest, System.currentTimeMillis());
    }

    /**
     * Splits the underlying Problem into two problems: training and test by randomizing the current problem and using some of it
     * as test data
     * <p>
     * This is done by taking a deep copy of the current Problem (<i>not</i> modifying it), then randomly removing data from the copy to the
     * new Problem that will be used for testing. The problem in the first index in the return object will the cloned training problem
     * and the second array index will contain the test problem
     *
     * @param fractionToUseForTest Indicates how much of the problem should be kept in the training problem, range (0.0, 1.0)
     * @param seed                 the seed to randomize by
     * @return an array of Problems, where the first index is a new problem with the training data and the second index is the extracted test problem
     * @throws IllegalArgumentException if fraction is outside range (0.0, 1.0)
     */
    public Problem[] splitRandom(double fractionToUseForTest, long seed) throws IllegalArgumentException {
        // Both 0.0 and 1.0 are rejected, as is NaN only if it compares outside the range; NaN
        // passes both tests and gives a test size of 0.
        if (fractionToUseForTest <= 0.0 || fractionToUseForTest >= 1.0) {
            throw new IllegalArgumentException("Splitting fraction must be within range (0.0, 1.0)");
        }
        // The count moved out of the clone is the rows left after rounding the kept fraction up.
        // With 10 rows and 0.3, ceil(3.0)=3, so 7 rows are moved to the second problem and 3 stay
        // in the first.
        int sizeForNewProblem = y.size() - (int) Math.ceil(y.size() * fractionToUseForTest);

        // Works on a clone, so this Problem keeps its order and contents.
        Problem copy = this.clone();
        List<ISparseFeature[]> copyDataset = copy.getDataset();

        Problem newProblem = new Problem();
        List<ISparseFeature[]> newSparse = new ArrayList<>(sizeForNewProblem);
        List<Double> newY = new ArrayList<>(sizeForNewProblem);

        Random randGen = new Random(seed);

        // Move randomly picked records from the copy of the original Problem to the new problem
        for (int i = 0; i < sizeForNewProblem; i++) {
            // The same random index is removed from y and from the dataset, keeping each label
            // paired with its row.
            int randomIndex = randGen.nextInt(copy.y.size());
            newY.add(copy.y.remove(randomIndex));
            newSparse.add(copyDataset.remove(randomIndex));
        }

        // Transfer the test data
        newProblem.matrix.setDataset(newSparse);
        newProblem.y = newY;

        // The first element is the clone holding the rows that were not moved; the second holds
        // the moved rows in draw order.
        return new Problem[]{copy, newProblem};
    }

    /**
     * Splits the current problem into two parts: training & test where the first fraction of the records will be used as training and the remaining as test.
     * <p>
     * This method will provide a deep clone of the current problem and <i>not</i> modify the Problem passed as <b>this</b>
     *
     * @param fractionToUseForTest the fraction to place in the training problem where (0,1)
     * @return an array of Problem, where the first index is a new problem with the training data and the second index is the test problem
     * @throws IllegalArgumentException if the fraction is outside range (0,1)
     */
    public Problem[] splitStatic(double fractionToUseForTest) throws IllegalArgumentException {
        if (fractionToUseForTest <= 0.0 || fractionToUseForTest >= 1.0) {
            throw new IllegalArgumentException("Splitting fraction must be within range (0.0, 1.0)");
        }

        // The fraction is rounded up into a row count. With 10 rows and 0.25, ceil(2.5)=3, so the
        // first 3 rows go to the first problem and rows 3..9 go to the second.
        int entries = (int) Math.ceil(fractionToUseForTest * this.y.size());
        return this.splitStatic(entries);
    }

    /**
     * Splits the current problem into two parts: training & test where all the records up to the split-point will be used for training and all the remaining records
     * will be used for testing.
     * <p>
     * This method will provide a deep clone of the current problem and <i>not</i> modify the Problem passed as <b>this</b>
     *
     * @param splitPoint the number of the first entry where the entries starting with that index will be used as test data
     * @return an array of Problem, where the first index is a new problem with the training data and the second index is the test problem
     * @throws IllegalArgumentException if an index out of range is sent
     */
    public Problem[] splitStatic(int splitPoint) throws IllegalArgumentException {
        if (splitPoint < 0) {
            throw new IllegalArgumentException("Cannot split at a negative index");
        }

        // The split point must leave at least one row for the second problem, so splitting a
        // Problem with 0 rows always throws.
        if (splitPoint >= this.y.size()) {
            throw new IllegalArgumentException(new StringBuilder("Cannot split at index ")
                    .append(splitPoint).append(", dataset is only ").append(this.y.size())
                    .append(" records big").toString());
        }

        Problem current = this.clone();
        List<ISparseFeature[]> currDataset = current.getDataset();
        Problem newProblem = new Problem();
        // The loop bound uses this.y, not the clone, because the clone's list shrinks while rows
        // are moved.
        List<ISparseFeature[]> newSparse = new ArrayList<>(this.y.size() - splitPoint);
        List<Double> newY = new ArrayList<>(this.y.size() - splitPoint);

        // For the remaining part of the list, remove it from the currentProblem
        for (int i = splitPoint; i < this.y.size(); i++) {
            // Each removal shifts the tail left, so removing at splitPoint every time moves rows
            // in their original order.
            ISparseFeature[] tempData = currDataset.remove(splitPoint);// Remove at split point, not i. This will progressively fill the list
            Double tempY = current.y.remove(splitPoint);
            newSparse.add(tempData);
            newY.add(tempY);
        }

        newProblem.matrix.setDataset(newSparse);
        newProblem.y = newY;

        return new Problem[]{current, newProblem};
    }

    // =======================================================//
    /**
     * Adds the Y and matrix parts of the other Problem to the current Problem. Deep-cloning of the Problem variables, no pointing at variables in the Problem.
     * The other Problem must be non-null and both the current Problem and the other Problem must be valid
     *
     * @param otherProblem the other problem to join with the current problem
     * @throws IllegalArgumentException if illegal parameters were sent
     */
    public void join(Problem otherProblem) throws IllegalArgumentException {
        // Ensure that other is not same as This
        if (this == otherProblem) {
            throw new IllegalArgumentException("Cannot join the problem with itself");
        }

        // Ensure this doesn't contain impossible values
        if (!this.validate()) {
            throw new IllegalArgumentException("The current Problem is ill-formatted");
        }

        // Ensure the other problem doesn't contain impossible values
        if (!otherProblem.validate()) {
            throw new IllegalArgumentException("The other Problem is ill-formatted");
        }

        // Do we have to worry about using the same attribute indexes in both problems?
        Problem clone = otherProblem.clone();
        // When this Problem is empty, the clone's lists replace this Problem's own, so earlier
        // references to this.y or matrix are no longer updated.
        if (this.y == null || this.y.isEmpty()) {
            logger.debug("Current Problem was empty, adding everything from otherProblem straight off");
            this.y = clone.y;
            this.matrix = clone.matrix;
        } else {
            logger.debug("Appending data from otherProblem");

            // Appends from otherProblem and not from the clone, so the deep copy is used only in
            // the empty case above. Whether rows are copied depends on SparseMatrix.join.
            this.y.addAll(otherProblem.y);
            this.matrix.join(otherProblem.matrix);
        }
    }

    /**
     * Adds the Y and matrix parts of the other Problem to the current Problem. The other problem will be <i>shallow</i>
     * cloned (only pointing at the original values in the other Problem), so modifying this (outer) part of the current Problem
     * is allowed, but modifying (inner) records and attributes will be reflected in both problems. The other Problem must be non-null and both the current Problem and the other Problem 
     * must be valid
     *
     * @param otherProblem a non-null, valid problem to join (without cloning its parts)
     * @throws IllegalArgumentException if illegal parameters were sent
     */
    public void joinShallow(Problem otherProblem) throws IllegalArgumentException {
        // Ensure that other is not same as This
        if (otherProblem == this) {
            throw new IllegalArgumentException("Cannot join the problem with itself");
        }

        // Ensure this doesn't contain impossible values
        if (!this.validate()) {
            throw new IllegalArgumentException("The current Problem is ill-formatted");
        }

        // Ensure the other problem doesn't contain impossible values
        if (!otherProblem.validate()) {
            throw new IllegalArgumentException("The other Problem is ill-formatted");
        }

        // Do we have to worry about using the same attribute indexes in both problems?
        if (this.y == null || this.y.isEmpty()) {
            // Just point at the other problem
            logger.debug("Current Problem was empty, just point at the other problem");
            // The other Problem's lists are adopted as they are, so later additions to either
            // Problem show up in both.
            this.y = otherProblem.y;
            this.matrix = otherProblem.matrix;
        } else {
            logger.debug("Appending data from otherProblem");

            this.y.addAll(otherProblem.y);
            this.matrix.join(otherProblem.matrix);
        }
    }

    //--------------------------------------------------------------

    /**
     * Implementation of strategies to use when trying to filter valid data from a dataset. All filtering implementations start
     * indexing rows from 0 and obtains the y value from the 1st row in the Y array
     */
    public enum FilterStrategy {

        /**
         * For Classification problems: If any of the entries with identical features has y 0, the kept entry gets y 0
         */
        CLASSIFICATION_KEEP_0,
        /**
         * For Classification problems: If any of the entries with identical features has y 1, the kept entry gets y 1
         */
        CLASSIFICATION_KEEP_1,
        /**
         * For Classification problems: If the current entry has a Y of both 0 and 1, it just won't be included in the filtered dataset
         */
        CLASSIFICATION_REMOVE_TIES,
        /**
         * For Classification problems: If the current entry has a Y of both 0 and 1, it will be kept and have the y value of the class that was most often seen
         */
        CLASSIFICATION_USE_VOTING,
        /**
         * For Regression problems: If the current entry is maximum difference+ apart from another entry that has a Y value that's more than a specified margin apart, just
         * remove it. If the current entry is not more than maximum difference apart from all other elements with equal X values, use average value of Y
         */
        REGRESSION_REMOVE_TIES,
        /**
         * For Regression problems: Entries that have the same attribute data will be filtered. The first row with any such data will have its corresponding y-value set to
         * the average of all those entries
         */
        REGRESSION_USE_AVG
    }

    /**
     * Filters the dataset based on the chosen strategy and max different for identifying entries with equivalent y (if regression problem). See each {@link FilterStrategy} entry
     * for more details. All filtering strategies will have the same value for Y, across entries that are <i>exactly</i> the same.
     *
     * @param strategy the chosen strategy for filtering the data
     */
    public void filter(final FilterStrategy strategy) {
        this.filter(strategy, 0.0);
    }

    /**
     * Filters the dataset based on the chosen strategy. See each {@link FilterStrategy} entry
     * for more details. All filtering strategies will have the same value for Y, across entries that are <i>exactly</i> the same.
     *
     * @param strategy the chosen strategy for filtering the data
     * @param maxDiff  the maximum allowed difference in the y value (only for regression problems), for two or more entries to be seen as equivalent
     * @throws IllegalArgumentException if a negative maximum difference is sent and that strategy was passed
     */
    public void filter(final FilterStrategy strategy, final double maxDiff) throws IllegalArgumentException {
       // The negative-maxDiff check applies only to REGRESSION_REMOVE_TIES; other strategies
       // ignore maxDiff.
       if (strategy == FilterStrategy.REGRESSION_REMOVE_TIES && maxDiff < 0) {
           throw new IllegalArgumentException("maxDiffForEquality must be larger or equal to 0");
       }

        // Filtering edits the live dataset and y in place; rows and labels are removed at the same
        // index so they stay aligned.
        List<ISparseFeature[]> dataset = matrix.getDataset();

        List<Double> yStorage = new ArrayList<Double>();
        // Loop through the entire matrix,
        // for each row in the matrix: search the rest of the matrix for similar records
        for (int row = 0; row < y.size(); row++) {
            yStorage.clear();
            yStorage.add(y.get(row));

            // Loop through the dataset after the current row, since all elements before that already have been processed
            for (int j = y.size() - 1; j > row; j--) {
                // Compare the features of this row with other rows in matrix
                if (ICPDataset.sameFeatures(dataset.get(j), dataset.get(row))) {
                    // These rows contain the same features
                    // Take this value and add to storage
                    yStorage.add(y.get(j));

                    // Delete this row in Y and matrix
                    y.remove(j);
                    dataset.remove(j);
                }
            }

            // After identifying the Y values for the attributes we saw on |row|, if we have more than one Y value, we need to filter
            if (yStorage.size() > 1) {

                // Duplicates are already gone at this point; each case decides only the label of
                // the first occurrence or removes it.
                switch (strategy) {
                    // For classification problems:
                    case CLASSIFICATION_KEEP_0:
                        // If the Y values contain a 0, indicate that X simply is a 0-class
                        if (yStorage.contains(Double.valueOf(0))) {
                            // Labels are compared as the exact Double values 0.0 and 1.0; any
                            // other label value is never matched.
                            y.set(row, Double.valueOf(0));
                        }

                        break;

                    case CLASSIFICATION_KEEP_1:
                        // If the Y values contain a 1, indicate that X simply is a 1-class
                        if (yStorage.contains(Double.valueOf(1))) {
                            y.set(row, Double.valueOf(1));
                        }

                        break;

                    case CLASSIFICATION_REMOVE_TIES:
                        // If the storage contains a 1 and a 0 class, we simply remove this entry
                        // Otherwise it is all 1's or all 0's so we'll keep the entry
                        if (yStorage.contains(Double.valueOf(0)) && yStorage.contains(Double.valueOf(1))) {
                            // After removal, row-- makes the loop revisit the same index, which
                            // now holds the next row.
                            dataset.remove(row);
                            y.remove(row);
                            row--;
                        }
                        break;

                    case CLASSIFICATION_USE_VOTING:
                        // Just count which vote is the most popular
                        int votesFor0 = Collections.frequency(yStorage, Double.valueOf(0));
                        int votesFor1 = Collections.frequency(yStorage, Double.valueOf(1));
                        // A tie in votes gives 1; for example two 0s and two 1s set y to 1.
                        y.set(row, (votesFor0 > votesFor1) ? Double.valueOf(0) : Double.valueOf(1));
                        break;
                        // ===========================================================================

                    case REGRESSION_REMOVE_TIES:
                        // If the storage contains at least two items with Y values that are maximum difference apart, we simply remove this entry
                        // Otherwise all Y's are within the maximum difference

                        boolean removed = false;

                        for (int i = 1; i < yStorage.size(); i++) {
                            // Each duplicate is compared only with the first occurrence's y, not
                            // pairwise. With maxDiff 1, labels 2.0, 2.9, 1.1 are kept even though
                            // 2.9 and 1.1 differ by 1.8.
                            if (Math.abs(yStorage.get(0) - yStorage.get(i)) > maxDiff) {
                                // If any of the values were more than the threshold, we know we can't keep it
                                y.remove(row);
                                dataset.remove(row);
                                removed = true;
                                row--;
                                break;
                            }
                        }

                        if (!removed) {
                            // All entries have the exact same X and Y values within the maximum difference, so use the average Y
                            y.set(row, ICPDataset.average(yStorage));
                        }

                        break;

                    case REGRESSION_USE_AVG:
                        // If an element is seen on several rows, set the y value to the average of those rows
                        y.set(row, ICPDataset.average(yStorage));
                        break;

                    default:
                        // Throwing here happens after duplicates were already removed, leaving the
                        // Problem partly filtered.
                        throw new IllegalArgumentException("Not implemented Problem.filter for enum: " + strategy);
                } // end of switch
            }// end if more than 1 item

        } // end of for Y
    }

    // ======================================================================//
    /**
     * Ensures that the current dataset and other core variables are in fact valid and <b>not</b> illegal as an SVM training or test dataset. To be a valid
     * dataset, there must be a 1:1 relationship between the values in Y and the number of rows in the matrix
     *
     * @return true if the data and assumptions hold. Otherwise, false
     */
    public boolean validate() {
        // Valid means no null parts and exactly one y per row; feature contents are not checked.
        if (this.matrix == null) {
            return false;
        }

        if (this.y == null) {
            return false;
        }

        if (this.matrix.getNumRecords() != this.y.size()) {
            return false;
        }

        return true;
    }
}

/*
 * Holds a labelled sparse dataset as two parallel lists: position i of y is the label or target
 * for the feature array at position i of dataset, and every operation here keeps the two lists in
 * step. Records enter through the static parsers or readDataFromStream, which append them. They
 * leave through the writers or toString, in the same whitespace-separated text format the parser
 * reads. shuffle reorders records in place, while clone and the split methods copy them; the
 * splits work on a deep clone, so this Problem keeps all its records.
 */
package com.rennevik.modeling;

import com.rennevik.modeling.encryption.IEncryptionSpec;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Problem {
	/**
	 * Feature arrays, one per record, each kept in the order its features had on input; nothing
	 * here sorts them.
	 */
	protected List<ISparseFeature[]> dataset = new ArrayList<ISparseFeature[]>();

	/**
	 * Labels aligned by position with dataset; the writers and toString look up y by each dataset
	 * position, so y must be at least as long.
	 */
	protected List<Double> y = new ArrayList<Double>();
	private static final Logger LOGGER = LoggerFactory.getLogger(Problem.class);

	/**
	 * Reads the Problem from a sparse stream, i.e. a text file where each line
	 * is like this
	 * {@code <dependent value or class> <index:value> <index2:value2> .. }
	 * 
	 * @param stream
	 *            the inputstream to read from, must be un unencrypted stream
	 * @return a new {@link Problem} from the stream
	 * @throws IOException
	 */
	public static Problem fromSparseFile(InputStream stream) throws IOException {
		String line;
		Problem problem = new Problem();
		int ln = 0;

		// The stream is replaced by the result of com.rennevik.modeling.a.a.c.a before any text is
		// read, so every parse, including those reached through the spec overloads, goes through
		// that call.
		stream = com.rennevik.modeling.a.a.c.a(stream);

		// InputStreamReader without a charset decodes with the platform default, the same default
		// writeProblemToStream encodes with.
		BufferedReader br = new BufferedReader(new InputStreamReader(stream));

		line = br.readLine();

		// Records go into local lists and reach the new Problem only after the whole stream has
		// parsed, so a parse failure propagates without returning a partly filled Problem.
		List<ISparseFeature[]> dataset = new ArrayList<ISparseFeature[]>();
		List<Double> y = new ArrayList<Double>();
		for (; line != null; line = br.readLine()) {
			// Tokens split on runs of whitespace; for example "1.0 3:0.5 7:2" gives label 1.0 and
			// features (3, 0.5) and (7, 2.0). A blank line, or one with leading whitespace, yields
			// an empty first token, and Double.valueOf then throws NumberFormatException.
			String[] v = line.split("\\s+");

			// parse the dependent/class variable first
			y.add(Double.valueOf(v[0]));

			// parse the features
			ISparseFeature[] instFeatures = new SparseFeature[v.length - 1];
			for (int i = 1; i < v.length; i++) {
				// Each token must be index:value; a token without a colon has no t[1] and throws
				// ArrayIndexOutOfBoundsException, and a non-integer index throws
				// NumberFormatException.
				String[] t = v[i].split(":");
				int index = Integer.parseInt(t[0]);
				instFeatures[i - 1] = new SparseFeature(index, Double.valueOf(t[1]));
			}
			dataset.add(instFeatures);
			ln++;
		}

		LOGGER.debug("Parsed " + ln + " lines from Sparse Data Stream");
		// Closing the reader also closes the caller's stream.
		br.close();
		problem.dataset = dataset;
		problem.y = y;
		return problem;
	}

	public static Problem fromSparseFile(InputStream stream, IEncryptionSpec spec) throws IOException, IllegalAccessException {
		// A null spec is rejected with IllegalAccessException; otherwise the stream is replaced by
		// spec.a(stream) and handed to the one-argument parser.
		if (spec != null) {
			stream = spec.a(stream);
		} else {
			throw new IllegalAccessException("Must send a IEncryptionSpec when calling this method");
		}

		return fromSparseFile(stream);

	}


	public List<ISparseFeature[]> getDataset() {
		return dataset;
	}

	public void setDataset(List<ISparseFeature[]> dataset) {
		this.dataset = dataset;
	}

	public List<Double> getY() {
		return y;
	}

	public void setY(List<Double> y) {
		this.y = y;
	}

    /**
     * Empties the lists in place, so lists obtained earlier from getDataset or getY are emptied
     * too.
     */
    public void clear() {
        y.clear();
        dataset.clear();

    }
    
    
	/**
	 * Appends rather than replaces: parsed records are added after those already held.
	 */
	public void readDataFromStream(InputStream stream) throws IOException {
		Problem problem = Problem.fromSparseFile(stream);
		y.addAll(problem.y);
		dataset.addAll(problem.dataset);
	}
	
	public void readDataFromStream(InputStream stream, IEncryptionSpec spec) throws IOException, IllegalAccessException {
		Problem problem;
		// The same BufferedInputStream object goes to spec.b, to IEncryptionSpec.c and to the
		// parser, so all of these calls share one buffer over the caller's stream.
		BufferedInputStream bufferedStream = new BufferedInputStream(stream);
                try {

                // Three cases. If spec is non-null and spec.b accepts the stream,
                // spec.a(bufferedStream) is parsed. Otherwise a stream flagged by
                // IEncryptionSpec.c is refused. Anything else is parsed as plain text. Both lists
                // are appended only after the parse finishes.
                if (spec != null && (spec.b(bufferedStream))) {
                           problem = Problem.fromSparseFile(spec.a(bufferedStream));
                        
                            y.addAll(problem.y);
                            dataset.addAll(problem.dataset);

                } else { 
                	if (IEncryptionSpec.c(bufferedStream)) {
                		throw new IllegalAccessException("The stream is encrypted, need to pass an IEncryptionSpec");
                	} else {
                		readDataFromStream(bufferedStream);
                	}
                }
            } catch (IllegalAccessException iae) {
                LOGGER.debug("IllegalAccessException in readDataFromStream(stream, spec)", iae);
                throw (iae);
            } catch (NumberFormatException nfe) {
                LOGGER.debug("NumberFormatException thrown in readDataFromStream(stream, spec)", nfe);
                throw new IllegalAccessException("The stream is encrypted, need to pass an IEncryptionSpec");
            }
		
	}
	
	/**
	 * Writes one line per record in the format fromSparseFile reads, for example "1.0 3:0.5
	 * 7:2.0". With compress true the text is gzipped, and closing the writer at the end finishes
	 * the gzip data and closes the caller's stream.
	 */
	public void writeProblemToStream(OutputStream stream, boolean compress) throws IOException {
		if (compress) {
			stream = new GZIPOutputStream(stream);
		}
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(stream) );
		for (int i = 0; i < getDataset().size(); i++ ) {

			// Concatenation writes the Double through its toString, so a class label 1 appears as
			// 1.0, which Double.valueOf reads back unchanged.
			bw.write(y.get(i) + "");
			for (int j = 0; j < dataset.get(i).length; j++) {

                bw.write(" " + (dataset.get(i)[j].getIndex()) + ":" + dataset.get(i)[j].getValue());

			}
			bw.newLine();
		}
		
		bw.close();
		
	}
	
    public void writeProblemToEncryptedStream(OutputStream stream, IEncryptionSpec spec) throws IllegalArgumentException, IOException, IllegalAccessException {
    	// A null spec is refused with IllegalArgumentException; otherwise the stream is replaced
    	// by spec.a(stream) and written uncompressed.
    	if (spec == null) {
    		throw new IllegalArgumentException("Cannot send null as Encryption Specification ");
    	}
    	
    	stream = spec.a(stream);
    	
    	writeProblemToStream(stream, false);
    
    }

	@Override
	public String toString() {
		// Builds the same text as writeProblemToStream, except that each record ends with "\n"
		// rather than the platform line separator that BufferedWriter.newLine writes.
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < dataset.size(); i++ ) {

			buff.append(y.get(i));
			for (int j = 0; j < dataset.get(i).length; j++) {
				
                buff.append(" " + dataset.get(i)[j].getIndex()+ ":" + dataset.get(i)[j].getValue());

			}
			
			buff.append("\n");
		}
		
		return buff.toString();
	}
	
	/**
	 * Random permutation by repeated draw and remove: each step picks one remaining record
	 * uniformly and moves its features and label together, so the pairing by position survives.
	 */
	public void shuffle() {
		Random random;
		List<ISparseFeature[]> datasetNew = new ArrayList<ISparseFeature[]>();
		List<Double> yNew = new ArrayList<Double>();

		random = new Random();
		// Seeding from the current millisecond means two shuffles of equally sized lists started
		// in the same millisecond give the same order.
		random.setSeed(System.currentTimeMillis());

		int index = 0;
		while (dataset.size() > 0 ) {
			index = random.nextInt( dataset.size() );
			datasetNew.add(dataset.get(index));
			yNew.add((y.get(index)));
			dataset.remove(index);
			y.remove(index);
		}
		// The fields now point at the new lists and the old ones end up empty, so lists a caller
		// got from getDataset or getY before the shuffle no longer hold the data.
		y = yNew;
		dataset = datasetNew;
		
	}

	@Override
	public boolean equals(Object obj) {
		// Equal means the same record count, equal labels position by position, and feature arrays
		// of equal length whose elements compare as 0 pairwise.
		if (this == obj) {
			return true;
		} else if (obj instanceof Problem == false) {
			LOGGER.debug("object not a Problem");
			return false;
		}
		
		Problem prob = (Problem) obj;
		
		// test if dataset are same size
		if (this.dataset.size() != prob.dataset.size()) {
			LOGGER.debug("Dataset-size not equal: " + this.dataset.size() + " vs. " + prob.dataset.size());
			return false;
		}
		
		// test if Y are same size
		if (this.y.size() != prob.y.size()) {
			LOGGER.debug("Y-list not the same size: " + this.y.size() + " vs. " + prob.y.size());
			return false;
		}
		
		// test if Y are same 
		for (int i = 0; i < this.y.size(); i++) {
			// Double.equals compares bit patterns, so NaN equals NaN while 0.0 and -0.0 differ.
			if (!this.y.get(i).equals(prob.y.get(i))) {
				LOGGER.debug("Y-list not the same at index " + i + ", value: " + this.y.get(i) + " vs. " + prob.y.get(i));
				return false;
			}
		}
		
		for (int i = 0; i < this.y.size(); i++) {
			if (!this.y.get(i).equals(prob.y.get(i))) {
				LOGGER.debug("Y-list not the same at index " + i + ", value: " + this.y.get(i) + " vs. " + prob.y.get(i));
				return false;
			}
		}

		// test if same elements
		for (int i = 0; i < this.dataset.size(); i++) {
			ISparseFeature[] thisVector = this.dataset.get(i);
			ISparseFeature[] probVector = prob.dataset.get(i);

			if (thisVector.length != probVector.length) {
				return false;
			}
			for (int j = 0; j < thisVector.length; j++) {
				// compareTo decides element equality; for SparseFeature it compares indices only,
				// so features with the same indices but different values count as equal here.
				if (thisVector[j].compareTo(probVector[j]) != 0) {
					LOGGER.debug("The datasets does not match, record nr: " + i);
					return false;
				}
			}
		}
		return true;
	}

        @Override
	public Problem clone() {
            // Deep copy: every feature is rebuilt as a new SparseFeature from its index and value,
            // whatever ISparseFeature type it had, and each label becomes a new Double. Removals
            // or setValue calls on the copy therefore leave this Problem untouched.
            Problem newProblem = new Problem();
            List<ISparseFeature[]> newDataset = new ArrayList<ISparseFeature[]>(dataset.size());

            List<Double> newY = new ArrayList<Double>(y.size());


            for (ISparseFeature[] row : dataset) {
                ISparseFeature[] newfeatureSet = new SparseFeature[row.length];
                for (int i = 0; i < row.length; i ++) {
                    ISparseFeature oldFeature = row[i];
                    
                    ISparseFeature newFeature = new SparseFeature(oldFeature.getIndex(), oldFeature.getValue());
                    newfeatureSet[i] = newFeature;
                }

                newDataset.add(newfeatureSet);
            }

            newProblem.setDataset(newDataset);
            for (Double d : y) {
                newY.add(new Double(d.doubleValue()));
            }

            newProblem.setY(newY);

            return newProblem;
        }

        public Problem[] splitRandom(double splittingFraction) throws IllegalArgumentException {
            // The fraction is exclusive at both ends.
            if (splittingFraction <= 0 || splittingFraction >= 1) {
                throw new IllegalArgumentException("Splitting fraction must be within range (0.0, 1.0)");
            }
            // The first part keeps ceil(n * fraction) records and the rest are extracted. For n =
            // 10 and fraction 0.75, ceil(7.5) = 8 stay and 2 move; for n = 3 and fraction 0.9,
            // ceil(2.7) = 3, so nothing moves and the second Problem is empty.
            int numberOfRecordsToExtract = y.size() - (int) Math.ceil(y.size() * splittingFraction);

            // Records are removed from a clone, so this Problem keeps all of them.
            Problem problem = this.clone();

            Problem problem2 = new Problem();


            List<ISparseFeature[]> dataset2 = new ArrayList<ISparseFeature[]>(numberOfRecordsToExtract);

            List<Double> y2 = new ArrayList<Double>(numberOfRecordsToExtract);

            Random random; 
            random = new Random();
            random.setSeed(System.currentTimeMillis());
            int j;
            for (int i = 0; i < numberOfRecordsToExtract; i++) {
                // j is drawn from the clone's shrinking size each round, and the label and
                // features at j are removed together, so the extracted pairs stay aligned.
                j = random.nextInt(problem.y.size());
                y2.add(problem.y.remove(j));
                dataset2.add(problem.dataset.remove(j));
            }
            
            problem2.dataset = dataset2;
            problem2.y = y2;

            return new Problem[]{problem, problem2};

        }
        
        public Problem[] splitStatic(double splittingFraction) throws IllegalArgumentException {
            if (splittingFraction <= 0 || splittingFraction >= 1) {
                throw new IllegalArgumentException("Splitting fraction must be within range (0.0, 1.0)");
            }
            int numberOfRecordsToExtract = y.size() - (int) Math.ceil(y.size() * splittingFraction);
            // With nothing to extract, the split index would equal y.size(), which
            // splitStatic(int) rejects, so a full copy and an empty Problem are returned directly.
            if (numberOfRecordsToExtract == 0) {
                return new Problem[]{this.clone(), new Problem()};
            }
            
            // Splits at ceil(n * fraction); for n = 10 and fraction 0.75 the first part holds
            // records 0 to 7 and the second holds records 8 and 9.
            return splitStatic(y.size() - numberOfRecordsToExtract);
        }
        
        /**
         * Splits the dataset at index, i.e. cuts the dataset in two parts. Indexing starts with zero! 
         */
        public Problem[] splitStatic(int index) throws IllegalArgumentException {
            // Valid indices run from 0 to size - 1, so the second part always gets at least one
            // record; index 0 leaves the first part empty.
            if (index < 0) {
                throw new IllegalArgumentException("Cannot split at a negative index");
            } else if (index >= y.size()) {
                throw new IllegalArgumentException("Cannot split at index " + index + ", dataset is only " + y.size() + " records big");
            }

            Problem problem = this.clone();

            Problem problem2 = new Problem();

            List<ISparseFeature[]> dataset2 = new ArrayList<ISparseFeature[]>(y.size() - index);

            List<Double> y2 = new ArrayList<Double>(y.size() - index);

            int j;
            // The bound is this.y.size(), which does not change, so the loop runs size - index
            // times. Each pass removes whatever now sits at index in the clone; for example, with
            // 5 records and index 3 it removes old records 3 and then 4.
            for (int i = index; i < y.size(); i++) {
                j = index;
                ISparseFeature[] x = problem.dataset.remove(j);
                Double yVal = problem.y.remove(j);
                dataset2.add(x);
                y2.add(yVal);
            }
            
            problem2.dataset = dataset2;
            problem2.y = y2;

            return new Problem[]{problem, problem2};

        }

}

package com.rennevik.modeling.ml;

import com.rennevik.modeling.commons.auth.License;
import com.rennevik.modeling.commons.auth.LicenseChecker;
import com.rennevik.modeling.data.DataRecord;
import com.rennevik.modeling.data.Problem;
import com.rennevik.modeling.data.SparseFeature;
import com.rennevik.modeling.data.SparseFeatureImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Small made-up sparse data sets for the model tests, and the in-memory licence they run behind.
 */
public final class TestData {

	private static final int NUM_FEATURES = 20;

	private TestData() {
	}

	/** Makes a PRO licence valid today the current one */
	public static void license() throws Exception {
		// One day in milliseconds. The licence runs from yesterday to tomorrow, so the check
		// passes whenever the tests run.
		long day = 24L * 3600 * 1000;
		LicenseChecker.check(new License(License.Type.PRO, "Test holder", new Date(System.currentTimeMillis() - day),
				new Date(System.currentTimeMillis() + day), null));
	}

	/** The hidden weights: positive for the low feature indices, negative for the high ones */
	private static double weight(int index) {
		// (10 - index + 0.5) / 5 gives 1.9 for index 1, 0.1 for index 10, -0.1 for index 11 and
		// -1.9 for index 20. So indices 1..10 push the score up.
		return (NUM_FEATURES / 2.0 - index + 0.5) / 5;
	}

	/** Records with 6 random features of the 20 (sorted), values in [0,1) */
	private static List<SparseFeature> features(Random rnd) {
		List<SparseFeature> features = new ArrayList<>();
		// Each index is kept with chance 6/20, so a record has about 6 features and can have none.
		// Its indices are always ascending.
		for (int i = 1; i <= NUM_FEATURES; i++)
			if (rnd.nextInt(NUM_FEATURES) < 6)
				features.add(new SparseFeatureImpl(i, rnd.nextDouble()));
		return features;
	}

	private static double score(List<SparseFeature> features) {
		double s = 0;
		for (SparseFeature f : features)
			s += weight(f.getIndex()) * f.getValue();
		return s;
	}

	/** Two classes (0 and 1) given by the sign of the hidden score, with 10% of labels flipped */
	public static List<DataRecord> classification(int n, long seed) {
		Random rnd = new Random(seed);
		List<DataRecord> records = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			List<SparseFeature> f = features(rnd);
			// A positive score is class 0. An empty record scores 0, so it is class 1 before any
			// flip.
			double label = score(f) > 0 ? 0 : 1;
			// The order of the draws (features first, then the flip) fixes which records a seed
			// gives. Reordering them changes every data set the tests rely on.
			if (rnd.nextDouble() < 0.1)
				label = 1 - label;
			records.add(new DataRecord(label, f));
		}
		return records;
	}

	/** The hidden score plus gaussian noise (sd 0.3) as target */
	public static List<DataRecord> regression(int n, long seed) {
		Random rnd = new Random(seed);
		List<DataRecord> records = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			List<SparseFeature> f = features(rnd);
			records.add(new DataRecord(score(f) + 0.3 * rnd.nextGaussian(), f));
		}
		return records;
	}

	public static Problem problem(List<DataRecord> records) {
		Problem p = new Problem();
		p.getDataset().setRecords(records);
		return p;
	}
}

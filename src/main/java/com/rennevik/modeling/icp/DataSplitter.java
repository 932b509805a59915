/*
 * Builds training and validation partitions of a labelled sparse dataset for validating conformal
 * prediction models. It offers either one random hold-out split or an iterator over k folds. split
 * copies the feature and label lists and moves a random subset into a second set, keeping each
 * record and its label at the same index; RandomSplitIterator calls it once per step.
 * KFoldIterator shuffles a cloned problem once, fixes fold boundaries up front and slices out one
 * fold per next() call. Both paths can pull a zero-labelled record to the front of each set, and
 * both report the largest feature index of the training part.
 */
package com.rennevik.modeling.icp;

import com.rennevik.modeling.ICPDataset;
import com.rennevik.modeling.ISeedGenerator;
import com.rennevik.modeling.data.ISparseFeature;
import com.rennevik.modeling.data.Problem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * A data splitter for the purpose of I(C)CP model validation
 * 
 *
 */
public final class DataSplitter {

	/**
	 * Returns the remaining records as the first (training) part and the drawn records as the
	 * second. The input lists are copied first and are left unchanged. features and labels must
	 * have equal length, because each draw removes the same index from both.
	 */
	public static ICPDataset split(List<ISparseFeature[]> features,
			List<Double> labels, double splitRatio, boolean stratifiedSplit,
			ISeedGenerator seedGenerator) {
		// Randomly move a ratio of the records into the split set

		int sampleCount = (int) (splitRatio * features.size());
		// The sample count is truncated: a ratio of 0.25 on 10 records draws (int) 2.5 = 2
		// records, and a product below 1 draws none.
		List<ISparseFeature[]> dataSetRemaining = new ArrayList<ISparseFeature[]>(
				features);
		List<Double> yRemaining = new ArrayList<Double>(labels);
		List<ISparseFeature[]> dataSetSplit = new ArrayList<ISparseFeature[]>(
				sampleCount);
		List<Double> ySplit = new ArrayList<Double>(sampleCount);

		// Random generator for split;
		Random rnd = new Random();
		// The seed is fetched once per call, so the draw repeats exactly when the generator
		// returns the same seed.
		rnd.setSeed(seedGenerator.getSeed());

		for (int i = 0; i < sampleCount; i++) {
			// Drawing from the shrinking remaining list samples without replacement. The same
			// index r is removed from both lists so each label stays beside its record.
			int r = rnd.nextInt(dataSetRemaining.size());
			dataSetSplit.add(dataSetRemaining.get(r));
			dataSetRemaining.remove(r);

			ySplit.add(yRemaining.get(r));
			yRemaining.remove(r);
		}

		// If the split has to stratified on the label, move the first record
		// with label zero to the front.
		if (stratifiedSplit && ySplit.get(0) != 0) {
			// With stratification the split set must be non-empty, since get(0) is read before
			// this loop. The first zero label found is removed and reinserted at index 0 together
			// with its record, and the others keep their order. If there is no zero label the set
			// is unchanged.
			for (int i = 1; i < ySplit.size(); i++) {
				double labelValue = ySplit.get(i);
				if (labelValue == 0) {
					dataSetSplit.add(0, dataSetSplit.remove(i));
					ySplit.add(0, ySplit.remove(i));

					break;
				}
			}
		}

		// Same for the training Split
		if (stratifiedSplit && yRemaining.get(0) != 0) {
			// The remaining set gets the same move, so each part starts with a zero label whenever
			// it holds one.
			for (int i = 1; i < yRemaining.size(); i++) {
				double labelValue = yRemaining.get(i);
				if (labelValue == 0) {
					dataSetRemaining.add(0, dataSetRemaining.remove(i));
					yRemaining.add(0, yRemaining.remove(i));

					break;
				}
			}
		}

		// The feature count comes from the training part only.
		int numFeatures = DataSplitter.maxFeatureIndex(dataSetRemaining);
		return new ICPDataset(dataSetRemaining, yRemaining, dataSetSplit,
				ySplit, numFeatures);
	}

	public static Iterator<ICPDataset> randomSplits(Problem problem,
			double splitRatio, int splitCount, boolean stratifiedSplit,
			ISeedGenerator seedGenerator) {
		// The iterators are inner classes, so a throwaway enclosing DataSplitter instance is
		// needed to create them.
		return (new DataSplitter()).new RandomSplitIterator(problem,
				splitRatio, splitCount, stratifiedSplit, seedGenerator);
	}

	public static Iterator<ICPDataset> kFoldSplits(Problem problem, int folds,
			boolean stratifiedSplit, ISeedGenerator seedGenerator) {
		return (new DataSplitter()).new KFoldIterator(problem, folds,
				stratifiedSplit, seedGenerator);
	}

	/**
	 * Random split iterator
	 */
	public final class RandomSplitIterator implements Iterator<ICPDataset> {
		private List<ISparseFeature[]> features;
		private List<Double> labels;

		private int splitIndex = 0;
		private double ratio;
		private int splitCount;
		private boolean stratified;
		private ISeedGenerator seedGenerator;

		public RandomSplitIterator(Problem problem, double ratio,
				int splitCount, boolean stratifiedSplit,
				ISeedGenerator seedGenerator) {
			Problem clonedProblem = problem.clone();
			this.features = clonedProblem.getDataset();
			this.labels = clonedProblem.getY();
			this.ratio = ratio;
			this.splitCount = splitCount;
			this.stratified = stratifiedSplit;
			this.seedGenerator = seedGenerator;
		}

		@Override
		public final boolean hasNext() {
			if (this.splitIndex < this.splitCount)
				return true;
			return false;
		}

		@Override
		public final void remove() {
			// Nothing is deleted here; the counter only advances, which skips one split from the
			// total.
			this.splitIndex++;
		}

		@Override
		public final ICPDataset next() {
			// Each step reruns split on the full data. Whether successive splits differ depends on
			// the seeds the generator returns.
			this.splitIndex++;
			return DataSplitter.split(features, labels, ratio, stratified,
					seedGenerator);
		}
	}

	public final class KFoldIterator implements Iterator<ICPDataset> {
		private List<ISparseFeature[]> features;
		private List<Double> labels;

		private int currentFold = 0;
		private int folds;
		private List<Integer> foldBounds;
		private boolean stratified;

		public KFoldIterator(Problem problem, int folds,
				boolean stratifiedSplit, ISeedGenerator seedGenerator) {
			this.folds = folds;
			this.stratified = stratifiedSplit;

			Problem clonedProblem = problem.clone();
			// Shuffling once with the given seed makes fold membership random but fixed for the
			// whole iteration.
			clonedProblem.shuffle(seedGenerator.getSeed());

			this.features = clonedProblem.getDataset();
			this.labels = clonedProblem.getY();

			// Set the bounds for the cross validation
			int foldSize = (int) Math.floor((double) problem.getDataset()
					.size() / folds);
			// Having fewer records than folds gives a foldSize of 0, which is rejected here.
			if (foldSize <= 0)
				throw new IllegalArgumentException(
						"Using " + folds +
						" folds on a dataset of size " + problem.getDataset().size() +
						" give less than 1 record per fold");
			// The remainder of size / folds is spread one record at a time over the first folds.
			// For 10 records and 3 folds, foldSize is 3 and the remainder is 1, giving bounds [0,
			// 4, 7, 10] and folds of 4, 3 and 3 records.
			int nonAllocated = problem.getDataset().size() - (folds * foldSize);

			int startPoint = 0;
			this.foldBounds = new ArrayList<Integer>();
			this.foldBounds.add(0);
			for (int i = 0; i < folds - 1; i++) {
				startPoint = startPoint + foldSize;
				if (nonAllocated > 0)
					startPoint += (1);
				nonAllocated--;

				this.foldBounds.add(startPoint);
			}
			// foldBounds ends with folds + 1 entries, so fold k spans foldBounds[k] up to
			// foldBounds[k+1].
			this.foldBounds.add(problem.getDataset().size());

		}

		@Override
		public final boolean hasNext() {
			if (this.currentFold < this.folds)
				return true;
			return false;
		}

		@Override
		public final void remove() {
			this.currentFold++;
		}

		@Override
		public final ICPDataset next() {
			// Get the fold part
			int startIndex = this.foldBounds.get(this.currentFold);

			// currentFold advances before the end bound is read, so fold k uses bounds k and k+1.
			this.currentFold++;
			int endIndex = this.foldBounds.get(this.currentFold);
			int foldSize = endIndex - startIndex;

			// Split the data
			List<ISparseFeature[]> validationX = new ArrayList<ISparseFeature[]>(
					this.features.subList(startIndex, endIndex));
			// Copying the subList views gives the returned dataset its own lists, so the
			// stratification moves below do not reorder the iterator's data.
			List<Double> validationY = new ArrayList<Double>(
					this.labels.subList(startIndex, endIndex));

			List<ISparseFeature[]> trainingX = new ArrayList<ISparseFeature[]>(
					this.features.size() - foldSize);
			List<Double> trainingY = new ArrayList<Double>(this.features.size()
					- foldSize);

			// Training is every record before the fold followed by every record after it.
			trainingX.addAll(this.features.subList(0, startIndex));
			trainingY.addAll(this.labels.subList(0, startIndex));

			trainingX.addAll(this.features.subList(endIndex,
					this.labels.size()));
			trainingY.addAll(this.labels.subList(endIndex, this.labels.size()));

			// If the split has to stratified on the label, move the first
			// record with label zero to the front.
			if (this.stratified && validationY.get(0) != 0) {
				// This is the same zero-label move as in split. Both parts must be non-empty here,
				// and with a single fold the training part is empty.
				for (int i = 1; i < validationY.size(); i++) {
					double labelValue = validationY.get(i);
					if (labelValue == 0) {
						validationX.add(0, validationX.remove(i));
						validationY.add(0, validationY.remove(i));
						break;
					}
				}
			}

			// Do the same for the training Split
			if (this.stratified && trainingY.get(0) != 0) {
				for (int i = 1; i < trainingY.size(); i++) {
					double labelValue = trainingY.get(i);
					if (labelValue == 0) {
						trainingX.add(0, trainingX.remove(i));
						trainingY.add(0, trainingY.remove(i));
						break;
					}
				}
			}

			int maxFeatureIndex = DataSplitter.maxFeatureIndex(trainingX);
			return new ICPDataset(trainingX, trainingY, validationX,
					validationY, maxFeatureIndex);
		}
	}

	// Helper function to get the maxFeatureIndex of a given dataset
	private static int maxFeatureIndex(List<ISparseFeature[]> dataset) {
		// Only the last feature of each record is read, so each array must be sorted by ascending
		// index. Empty records are skipped, and an empty dataset yields 0.
		int featureIndex = 0;
		for (int i = 0; i < dataset.size(); i++) {
			if (dataset.get(i).length != 0) {
				int index = dataset.get(i)[dataset.get(i).length - 1]
						.getIndex();
				if (index > featureIndex)
					featureIndex = index;
			}
		}
		return featureIndex;
	}
}

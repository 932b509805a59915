package com.rennevik.util;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.javatuples.Pair;

/**
 * Static helpers of the program: p-values, intervals and summary statistics, the names of the
 * result properties, formatting of numbers, colours, and (possibly gzipped) streams.
 */
public class Statistics {

	private static final int DECIMALS = 3;

	private Statistics() {}

	// ---------------------------------------------------------------------------------------
	// Conformal prediction
	// ---------------------------------------------------------------------------------------

	/**
	 * The p-value of a score among the scores of the calibration (or training) records of the same
	 * class. The callers' scores grow as the object fits the class better (the decision value
	 * signed towards the class), so this is the share of those scores that are at most as large,
	 * counting the new score itself, i.e. {@code (|{s <= score}| + 1) / (n + 1)}
	 */
	public static double computePValue(List<Double> scores, double score) {
		// Example: scores {0.1, 0.5, 0.9} and score 0.5 give two at most as large, so (2 + 1) / (3
		// + 1) = 0.75. Empty scores give 1.0.
		int atMost = 0;
		for (double s : scores) {
			// Ties count with <=, so an equal score raises the p-value.
			if (s <= score)
				atMost++;
		}
		return (atMost + 1.0) / (scores.size() + 1.0);
	}

	/** The interval {@code [center - halfWidth, center + halfWidth]} */
	public static Pair<Double, Double> createInterval(double center, double halfWidth) {
		return new Pair<>(center - halfWidth, center + halfWidth);
	}

	public static Pair<Double, Double> predictionInterval(double center, double halfWidth) {
		return createInterval(center, halfWidth);
	}

	/**
	 * The labels in the prediction set at the given confidence: those whose p-value is larger than
	 * the significance level {@code 1 - confidence}
	 */
	public static List<String> predictLabels(Map<String, Double> pvalues, double confidence) {
		List<String> labels = new ArrayList<>();
		for (Map.Entry<String, Double> e : pvalues.entrySet()) {
			// Strict comparison: a p-value equal to 1 - confidence is left out. 1 - 0.8 evaluates
			// just below 0.2, so a p-value of 0.2 is kept. The labels follow the map's iteration
			// order.
			if (e.getValue() > 1 - confidence)
				labels.add(e.getKey());
		}
		return labels;
	}

	public static List<String> getPredictedLabels(Map<String, Double> pvalues, double confidence) {
		return predictLabels(pvalues, confidence);
	}

	/** A p-value as it is shown to the user: rounded to {@value #DECIMALS} decimals */
	public static double transformPValue(double pvalue) {
		return round(pvalue);
	}

	// ---------------------------------------------------------------------------------------
	// Summary statistics
	// ---------------------------------------------------------------------------------------

	public static double mean(Collection<? extends Number> values) {
		// Empty input gives NaN instead of dividing by zero.
		if (values.isEmpty())
			return Double.NaN;
		double sum = 0;
		for (Number v : values)
			sum += v.doubleValue();
		return sum / values.size();
	}

	public static double median(Collection<? extends Number> values) {
		if (values.isEmpty())
			return Double.NaN;
		List<Double> sorted = new ArrayList<>();
		for (Number v : values)
			sorted.add(v.doubleValue());
		Collections.sort(sorted);
		// Example: four sorted values average indices 1 and 2; five values take index 2.
		int mid = sorted.size() / 2;
		return sorted.size() % 2 == 1 ? sorted.get(mid) : (sorted.get(mid - 1) + sorted.get(mid)) / 2;
	}

	/** The sample standard deviation (n - 1 in the denominator); 0 for fewer than two values */
	public static double stdDev(Collection<? extends Number> values) {
		// Fewer than two values return 0 instead of dividing by n - 1 = 0.
		if (values.size() < 2)
			return 0;
		double mean = mean(values);
		double sq = 0;
		for (Number v : values)
			sq += Math.pow(v.doubleValue() - mean, 2);
		return Math.sqrt(sq / (values.size() - 1));
	}

	/** True when both feature lists hold the same features, in the same order */
	public static boolean sameFeatures(List<?> a, List<?> b) {
		// Null equals only null; otherwise List.equals compares the elements pairwise and in
		// order.
		return a == null ? b == null : a.equals(b);
	}

	// ---------------------------------------------------------------------------------------
	// Names of result properties (columns of SMILES/SDF output)
	// ---------------------------------------------------------------------------------------

	public static String classificationConfidenceName(double confidence) {
		// The confidence is concatenated as a double, so 0.8 reads "0.8" and 1 reads "1.0".
		return "Predicted labels (confidence=" + confidence + ")";
	}

	public static String regressionLowerName(double confidence) {
		return "Lower interval (confidence=" + confidence + ")";
	}

	public static String regressionUpperName(double confidence) {
		return "Upper interval (confidence=" + confidence + ")";
	}

	public static String distanceName(double distance) {
		return "Confidence (distance=" + distance + ")";
	}

	/** The simple class name of an object, or "null" */
	public static String typeName(Object o) {
		return o == null ? "null" : o.getClass().getSimpleName();
	}

	// ---------------------------------------------------------------------------------------
	// Formatting
	// ---------------------------------------------------------------------------------------

	public static double round(double value) {
		// NaN and infinities are returned unchanged.
		if (Double.isNaN(value) || Double.isInfinite(value))
			return value;
		// Example: 0.12345 * 1000 = 123.45, which rounds to 123 and gives 0.123. Halves round up.
		double scale = Math.pow(10, DECIMALS);
		return Math.round(value * scale) / scale;
	}

	public static String format(double value) {
		return String.valueOf(round(value));
	}

	public static String format(double[] values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++)
			sb.append(i > 0 ? "," : "").append(round(values[i]));
		return sb.toString();
	}

	public static String format(int[] values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++)
			sb.append(i > 0 ? "," : "").append(values[i]);
		return sb.toString();
	}

	/** A copy of the map with every floating point value rounded, and nested maps likewise */
	@SuppressWarnings("unchecked")
	public static <K> Map<K, Object> formatValues(Map<K, ?> values) {
		Map<K, Object> res = new LinkedHashMap<>();
		for (Map.Entry<K, ?> e : values.entrySet()) {
			Object v = e.getValue();
			// Only Double and Float are rounded, while integers keep their value. Nested maps are
			// copied, not changed, and LinkedHashMap keeps the key order.
			if (v instanceof Double || v instanceof Float)
				v = round(((Number) v).doubleValue());
			else if (v instanceof Map)
				v = formatValues((Map<Object, ?>) v);
			res.put(e.getKey(), v);
		}
		return res;
	}

	// ---------------------------------------------------------------------------------------
	// Colours
	// ---------------------------------------------------------------------------------------

	/** A colour from {@code #RRGGBB} (or {@code RRGGBB}, {@code 0xRRGGBB}) */
	public static Color fromHex(String hex) throws NumberFormatException {
		String h = hex.trim();
		if (h.startsWith("#"))
			h = h.substring(1);
		else if (h.toLowerCase().startsWith("0x"))
			h = h.substring(2);
		// The colour is always opaque. A value above 7FFFFFFF overflows int and throws
		// NumberFormatException.
		return new Color(Integer.parseInt(h, 16));
	}

	/** A colour from a hex text, or null if the text is not one */
	public static Color decodeColor(String text) {
		try {
			return fromHex(text);
		} catch (RuntimeException e) {
			return null;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Streams
	// ---------------------------------------------------------------------------------------

	/**
	 * The stream, decompressed when it holds gzip data. A stream that supports mark/reset is
	 * reset after the check; others are buffered first.
	 */
	public static InputStream decompressIfNeeded(InputStream in) throws IOException {
		// Peeking needs mark/reset so the two bytes are not lost; BufferedInputStream supplies it
		// for any stream.
		InputStream buffered = in.markSupported() ? in : new BufferedInputStream(in);
		// The read limit of 2 covers exactly the two bytes read below.
		buffered.mark(2);
		int b1 = buffered.read();
		int b2 = buffered.read();
		buffered.reset();
		// Gzip data starts with 0x1f 0x8b; GZIP_MAGIC holds them as a little-endian short, so the
		// low byte comes first. Streams shorter than two bytes read -1 and are returned
		// undecompressed.
		if (b1 == (GZIPInputStream.GZIP_MAGIC & 0xff) && b2 == (GZIPInputStream.GZIP_MAGIC >> 8))
			return new GZIPInputStream(buffered);
		return buffered;
	}

	public static InputStream wrapStream(InputStream in) throws IOException {
		return decompressIfNeeded(in);
	}

	public static InputStream unwrapStream(InputStream in) throws IOException {
		return decompressIfNeeded(in);
	}

	/**
	 * A copy of the rest of the stream. A stream that supports mark/reset is reset afterwards, so
	 * that it can be read (or copied) again.
	 */
	public static InputStream copyStream(InputStream in) throws IOException {
		// A limit of Integer.MAX_VALUE keeps the mark valid after the whole rest is read into
		// memory.
		if (in.markSupported())
			in.mark(Integer.MAX_VALUE);
		byte[] bytes = in.readAllBytes();
		if (in.markSupported())
			in.reset();
		return new ByteArrayInputStream(bytes);
	}
}

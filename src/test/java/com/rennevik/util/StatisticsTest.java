/*
 * Checks the Statistics helpers: p-values against calibration scores, prediction label sets,
 * symmetric intervals, the median, gzip detection, and a colour decoder that returns null for text
 * it cannot read.
 */
package com.rennevik.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.javatuples.Pair;
import org.junit.jupiter.api.Test;

public class StatisticsTest {

	@Test
	public void pValueCountsScoresAtMostAsLargeAndTheNewOne() {
		List<Double> calibration = Arrays.asList(0.1, 0.2, 0.3, 0.4);
		// The three values fit (calibration scores at most the new one + 1) / (4 + 1): 0.0 gives
		// 1/5, 0.3 gives (3 + 1)/5 and 0.9 gives 5/5.
		assertEquals(1 / 5.0, Statistics.computePValue(calibration, 0.0), 1e-9);
		assertEquals(4 / 5.0, Statistics.computePValue(calibration, 0.3), 1e-9);
		assertEquals(1.0, Statistics.computePValue(calibration, 0.9), 1e-9);
	}

	@Test
	public void predictionSetAndInterval() {
		Map<String, Double> p = new LinkedHashMap<>();
		p.put("A", 0.5);
		p.put("B", 0.05);
		// The expected sets fit a cut at 1 - confidence. At 0.8 only A (0.5) stays; at 0.99 B
		// (0.05) joins, and the labels keep the map's insertion order.
		assertEquals(Arrays.asList("A"), Statistics.predictLabels(p, 0.8));
		assertEquals(Arrays.asList("A", "B"), Statistics.predictLabels(p, 0.99));
		// The interval is the centre 3.0 minus and plus 1.5; the median of an unsorted even-length
		// list averages the middle two values, 2 and 3.
		assertEquals(new Pair<>(1.5, 4.5), Statistics.createInterval(3.0, 1.5));
		assertEquals(2.5, Statistics.median(Arrays.asList(4.0, 1.0, 2.0, 3.0)), 1e-9);
	}

	@Test
	public void gzipIsReadTransparently() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
			gz.write("abc".getBytes(StandardCharsets.UTF_8));
		}
		// Both the gzip bytes and the plain bytes must read back as abc.
		assertEquals("abc", new String(Statistics.decompressIfNeeded(new ByteArrayInputStream(bytes.toByteArray())).readAllBytes(), StandardCharsets.UTF_8));
		assertEquals("abc", new String(Statistics.decompressIfNeeded(new ByteArrayInputStream("abc".getBytes(StandardCharsets.UTF_8))).readAllBytes(), StandardCharsets.UTF_8));
		assertNull(Statistics.decodeColor("no colour"));
	}
}

/*
 * Checks a LibLinear transductive classifier on 60 records after training it on 150. It expects an
 * error rate near 0.2 at 80% confidence, larger true-class p-values, and the same prediction from
 * a second thread. It also checks that a failed gradient call leaves LibLinearLock free to take.
 */
package com.rennevik.modeling.ml.cp.tcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennevik.modeling.data.DataRecord;
import com.rennevik.modeling.ml.LibLinearLock;
import com.rennevik.modeling.ml.TestData;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class LibLinearTCPClassificationTest {

	@BeforeAll
	public static void license() throws Exception {
		TestData.license();
	}

	@Test
	public void tcpPredictsPValuesPerClassFromAnyThread() throws Exception {
		LibLinearTCPClassification tcp = new LibLinearTCPClassification();
		tcp.train(TestData.problem(TestData.classification(150, 1)));
		List<DataRecord> test = TestData.classification(60, 2);
		double errors = 0, pTrue = 0, pFalse = 0;
		for (DataRecord r : test) {
			double[] p = tcp.predict(r.getFeatures());
			int y = (int) r.getLabel();
			errors += p[y] <= 0.2 ? 1 : 0;
			pTrue += p[y];
			pFalse += p[1 - y];
		}
		// The 0.12 tolerance is wider than in the 200-record tests, since 60 records give a
		// noisier rate.
		assertEquals(0.2, errors / test.size(), 0.12);
		// These are sums over 60 records, so the check asks for a mean gap of more than 0.1.
		assertTrue(pTrue > pFalse + 0.1 * test.size());

		// a prediction on another thread must not wait for a lock the first thread kept
		double[] here = tcp.predict(test.get(0).getFeatures());
		ExecutorService other = Executors.newSingleThreadExecutor();
		try {
			// The preemptive timeout fails the test after 10 seconds if the other thread blocks,
			// instead of letting it hang.
			double[] there = assertTimeoutPreemptively(Duration.ofSeconds(10),
					() -> other.submit(() -> tcp.predict(test.get(0).getFeatures())).get());
			assertArrayEquals(here, there, 1e-9);
		} finally {
			// shutdownNow in finally stops the executor thread even when an assertion fails.
			other.shutdownNow();
		}
	}

	@Test
	public void aFailedGradientLeavesLibLinearFree() throws Exception {
		List<DataRecord> test = TestData.classification(1, 2);
		// A gradient call on an untrained model is expected to throw IllegalAccessException.
		assertThrows(IllegalAccessException.class, () -> new LibLinearTCPClassification().calculateGradient(test.get(0).getFeatures()));
		// the executable runs on another thread
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			// Passes only if that other thread can take and give back the lock within 10 seconds.
			LibLinearLock.acquire();
			LibLinearLock.release();
		});
	}
}

package com.rennevik.modeling.commons;

/**
 * Measures the wall-clock time between {@link #start()} and {@link #stop()}.
 */
public class Stopwatch {

	private long startNanos = -1;
	private long elapsedNanos = 0;

	public Stopwatch start() {
		startNanos = System.nanoTime();
		return this;
	}

	public Stopwatch stop() {
		// stop() without start() keeps the previous elapsed time.
		if (startNanos >= 0)
			elapsedNanos = System.nanoTime() - startNanos;
		startNanos = -1;
		return this;
	}

	public long elapsedMillis() {
		// Running: time since start. Stopped: time of the last run.
		return (startNanos >= 0 ? System.nanoTime() - startNanos : elapsedNanos) / 1_000_000;
	}

	/** The elapsed time, e.g. {@code 1 m 2.345 s} or {@code 45 ms} */
	@Override
	public String toString() {
		long ms = elapsedMillis();
		if (ms < 1000)
			return ms + " ms";
		long min = ms / 60000;
		// 62345 ms gives "1 m 2.345 s". The default locale picks the decimal separator.
		String sec = String.format("%.3f s", (ms % 60000) / 1000.0);
		return min > 0 ? min + " m " + sec : sec;
	}
}

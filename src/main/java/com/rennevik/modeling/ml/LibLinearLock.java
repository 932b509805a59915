package com.rennevik.modeling.ml;

import java.util.concurrent.locks.ReentrantLock;

/**
 * One lock around LibLinear, whose random state is shared. Re-entrant, since a thread holding it
 * calls methods that take it again (TCP gradient -&gt; predict -&gt; p-value).
 */
public final class LibLinearLock {

	private static final ReentrantLock LOCK = new ReentrantLock();

	private LibLinearLock() {
	}

	public static void acquire() {
		LOCK.lock();
	}

	public static void release() {
		// Every acquire needs one matching release, best in a finally block. A thread that does
		// not hold the lock gets IllegalMonitorStateException.
		LOCK.unlock();
	}
}

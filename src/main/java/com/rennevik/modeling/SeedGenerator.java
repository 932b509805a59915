package com.rennevik.modeling;

/**
 * Provides support for reproducible seed-generation. That is, if initialized with
 * a fixed seed, it will always produce the same number when calling {@link #getSeed() }
 * and if set as current time in milliseconds, it will always get a different seed.
 */
public interface SeedGenerator {

	/**
	 * Gets a seed for random number generation, determined by this specific
	 * seed generator.
	 * @return A seed, either equal to the previously set fixed value, or
	 * a different seed based on the current time in milliseconds when it
	 * was invoked
	 */
	long getSeed();

	/**
	 * Clones this generator instance
	 * @return A new instance, with the same properties as this one
	 */
	SeedGenerator clone();
}

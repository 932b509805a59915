package com.rennevik.modeling;

/**
 * SeedGenerator with two modes, fixed seed or current time. The implicit public constructor gives
 * a fixed seed of 0.
 */
public final class DefaultSeeds implements SeedGenerator {

	private long seed;
	private boolean useCurrentTime;

	/**
	 * Construction method creating a new DefaultSeeds that for each
	 * call to {@link #getSeed() } will generate a new seed based on
	 * the current time.
	 * @return A new DefaultSeeds
	 */
	public static DefaultSeeds createCurrentTime() {
		DefaultSeeds ds = new DefaultSeeds();
		ds.useCurrentTime = true;
		return ds;
	}

	/**
	 * The default seed generator, a new one for each call, based on the current time.
	 * @return A new current-time DefaultSeeds
	 */
	public static DefaultSeeds createSeedGenerator() {
		return createCurrentTime();
	}

	/**
	 * Same as {@link #createSeedGenerator()}.
	 * @return A new current-time DefaultSeeds
	 */
	public static DefaultSeeds getSeedGenerator() {
		return createCurrentTime();
	}

	/**
	 * Factory method for seed generators that will always yield
	 * that same input seed.
	 * @param seed A fixed input seed
	 * @return A fixed seed-generator
	 */
	public static DefaultSeeds createFixed(long seed) {
		DefaultSeeds ds = new DefaultSeeds();
		ds.seed = seed;
		ds.useCurrentTime = false;
		return ds;
	}

	@Override
	public final long getSeed() {
		// In current-time mode, two calls within the same millisecond return the same seed.
		return (useCurrentTime) ? System.currentTimeMillis() : seed;
	}

	@Override
	public final SeedGenerator clone() {
		// Both fields are copied, so a clone keeps the original's mode as well as its seed.
		DefaultSeeds ds = new DefaultSeeds();
		ds.seed = this.seed;
		ds.useCurrentTime = this.useCurrentTime;
		return ds;
	}


}

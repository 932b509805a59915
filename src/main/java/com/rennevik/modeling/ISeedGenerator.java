package com.rennevik.modeling;

/**
 * Simple interface expected to be implemented by classes that can provide seed
 * values
 */
public interface ISeedGenerator {

	/**
	 * Simple method to obtain a seed value 
	 * @return A seed value
	 */
	public long getSeed();
}

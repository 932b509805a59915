/*
 * Shared defaults for the command line application: significance level, thread count, iteration
 * cap, the default model version and recognised model file extensions.
 */
package com.rennevik.modeling.app;

import com.rennevik.modeling.commons.ModelVersion;

import java.util.Arrays;
import java.util.List;

public final class AppDefaults {

	public static final Double DEFAULT_SIGNIFICANCE = 0.2;
	public static final Integer DEFAULT_THREADS = 1;
	public static final Integer DEFAULT_MAX_ITERATIONS = 1000;
	public static final ModelVersion DEFAULT_SETTINGS = ModelVersion.getDefault();

	// Recognised file extensions
	public static final List<String> SUPPORTED_EXTENSIONS = Arrays.asList(".cpsign", ".jar");

}

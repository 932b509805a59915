package com.rennevik.modeling.app;

import java.util.Arrays;
import java.util.List;

/**
 * Defaults used in the app package or its subpackages
 */
public final class AppDefaults
{

    /**
     * These are boxed constants, so comparing them with == tests identity rather than value; use
     * equals.
     */
    public static final Double DEFAULT_THRESHOLD = 0.2;

    public static final Integer DEFAULT_MIN_COUNT = 1;
    public static final Integer DEFAULT_MAX_COUNT = 1000;

    /**
     * A list of the currently supported extensions.
     */
    public static final List<String> SUPPORTED_EXTENSIONS = Arrays.asList(".cpsign", ".jar");
}

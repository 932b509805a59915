/*
 * Holds the shared UTF-8 charset used for reading and writing text.
 */
package com.rennevik.modeling.io;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class IoDefaults {

	public static final Charset UTF8 = StandardCharsets.UTF_8;
}

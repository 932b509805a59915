/*
 * Abstraction for opening named resources and checking whether one exists.
 */
package com.rennevik.modeling.io;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {
	InputStream getInputStream(String resource) throws IOException;

	boolean hasEntry(String resource);

}

package com.rennevik.modeling;

import java.io.IOException;
import java.io.InputStream;

/**
 * A DataSource is a simple interface for retrieving data from a specified
 * path (e.g. a file path, URI or other locator)
 */
public interface DataSource {
/**
 * Returns an inputstream for a given datasource path
 * @param path The path to the data source
 * @return An InputStream where data can be read from
 * @throws IOException If the path is not valid or the datasource cannot be accessed
 */
	public InputStream getInputStream(String path) throws IOException;
}

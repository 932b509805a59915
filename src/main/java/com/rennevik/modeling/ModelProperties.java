package com.rennevik.modeling;

import org.json.simple.JSONObject;

/**
 * Something that can describe its properties as a JSON Object.
 */
public interface ModelProperties {

	/**
	 * Returns the model properties as a JSON Object
	 * @return A JSON object describing the model properties
	 * @throws IllegalAccessException If the properties cannot be given
	 */
	JSONObject getProperties() throws IllegalAccessException;
	
}

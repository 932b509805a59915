/*
 * Rejects a command-line value that parses as a negative number; 0 passes, as does any positive
 * value.
 */
package com.rennevik.modeling.app.cli.validators;

import com.beust.jcommander.IParameterValidator;
import com.beust.jcommander.ParameterException;

/**
 * Accepts any number equal to or greater than 0.
 */
public class NonNegativeNumber implements IParameterValidator {
	@Override
	public void validate(String name, String value) throws ParameterException {
		double n = Double.valueOf(value);
		if (n < 0) throw new ParameterException("Parameter " + name + " should be a number equal to or greater than 0");
	}
}

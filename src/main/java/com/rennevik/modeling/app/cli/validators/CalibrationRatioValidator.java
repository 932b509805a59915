/*
 * Rejects a command-line value unless it parses as a number strictly inside (0,1): 0.2 passes,
 * while 0 and 1 fail.
 */
package com.rennevik.modeling.app.cli.validators;

import com.beust.jcommander.IParameterValidator;
import com.beust.jcommander.ParameterException;

/**
 * Accepts a calibration ratio in the open range (0,1).
 */
public class CalibrationRatioValidator implements IParameterValidator {
	@Override
	public void validate(String name, String value) throws ParameterException {
		double n = Double.valueOf(value);
		if (n <= 0 || n >= 1) throw new ParameterException("Parameter " + name + " should be in the range (0,1)");
	}
}

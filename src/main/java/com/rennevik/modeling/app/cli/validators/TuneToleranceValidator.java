/*
 * Rejects a tuning tolerance outside 0 to 0.5 inclusive, so 0.5 passes and 0.51 fails. Non-numeric
 * text throws NumberFormatException from Double.valueOf.
 */
package com.rennevik.modeling.app.cli.validators;

import com.beust.jcommander.IParameterValidator;
import com.beust.jcommander.ParameterException;

public class TuneToleranceValidator implements IParameterValidator {
	@Override
	public void validate(String name, String value) throws ParameterException {
		double n = Double.valueOf(value);
		if (n < 0 || n > 0.5) throw new ParameterException("Parameter " + name + " should be between 0 and 0.5");
	}
}

/*
 * Accepts only the exact, case-sensitive values liblinear or libsvm for an implementation option
 * and rejects anything else with a ParameterException.
 */
package com.rennevik.modeling.app.cli.validators;

import com.beust.jcommander.IParameterValidator;
import com.beust.jcommander.ParameterException;

public class ImplMethodValidator implements IParameterValidator {
	@Override
	public void validate(String name, String value) throws ParameterException {
		if (!value.equals("liblinear") && !value.equals("libsvm")) throw new ParameterException("Parameter " + name + " should be either liblinear or libsvm");
	}
}

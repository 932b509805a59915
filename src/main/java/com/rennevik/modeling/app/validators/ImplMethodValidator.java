/*
 * JCommander validator that accepts only the exact, case-sensitive strings liblinear and libsvm.
 * Any other value, including LibSVM, raises a ParameterException that names the parameter.
 */
package com.rennevik.modeling.app.validators;

import com.beust.jcommander.IParameterValidator;
import com.beust.jcommander.ParameterException;

public class ImplMethodValidator implements IParameterValidator {
	@Override
	public void validate(String name, String value)
			throws ParameterException {
		if (!value.equals("liblinear") && !value.equals("libsvm")) { // Errors for:  method is not liblinear/libsvm
			throw new ParameterException("Parameter " + name + " should be either liblinear or libsvm");
		}
	}

}

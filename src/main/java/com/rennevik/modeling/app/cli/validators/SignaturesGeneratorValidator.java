package com.rennevik.modeling.app.cli.validators;

import com.beust.jcommander.IParameterValidator;
import com.beust.jcommander.ParameterException;

/**
 * Accepts the signatures generator names that SignaturesOptions handles, in any case.
 */
public class SignaturesGeneratorValidator implements IParameterValidator {
	@Override
	public void validate(String name, String value) throws ParameterException {
		String v = value.toLowerCase();
		// "default" is also accepted, even though the error message names only normal and stereo.
		if (!v.equals("default") && !v.equals("normal") && !v.equals("stereo")) throw new ParameterException("Parameter " + name + " should be either normal or stereo");
	}
}

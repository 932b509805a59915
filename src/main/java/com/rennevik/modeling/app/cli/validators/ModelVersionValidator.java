/*
 * Accepts a version string only if ModelVersion.parse succeeds, and turns any exception from
 * parsing into a ParameterException that names the rejected value.
 */
package com.rennevik.modeling.app.cli.validators;

import com.beust.jcommander.IParameterValidator;
import com.beust.jcommander.ParameterException;
import com.rennevik.modeling.commons.ModelVersion;

public class ModelVersionValidator implements IParameterValidator {
	@Override
	public void validate(String name, String value) throws ParameterException {
		try { ModelVersion.parse(value); }
		catch (Exception e) { throw new ParameterException(value + " is not a valid version"); }
	}
}

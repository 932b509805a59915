/*
 * Checks an optimization option: efficiency and validity must match exactly in case, while rmse is
 * accepted in any case, so RMSE also passes.
 */
package com.rennevik.modeling.app.cli.validators;

import com.beust.jcommander.IParameterValidator;
import com.beust.jcommander.ParameterException;

public class OptimizationTypeValidator implements IParameterValidator {
	@Override
	public void validate(String name, String value) throws ParameterException {
		if (!value.equals("efficiency") && !value.equals("validity") && !value.equalsIgnoreCase("rmse"))
			throw new ParameterException("Parameter " + name + " should be efficiency, validity or rmse");
	}
}

/*
 * JCommander validator for the optimization measure. Efficiency and validity must match exactly in
 * lower case, but rmse is compared ignoring case, so RMSE passes while Efficiency fails.
 */
package com.rennevik.modeling.app.validators;

import com.beust.jcommander.IParameterValidator;
import com.beust.jcommander.ParameterException;

public class OptimizationTypeValidator implements IParameterValidator {
	@Override
	public void validate(String name, String value)
			throws ParameterException {
		if (!value.equals("efficiency") && !value.equals("validity") && !value.equalsIgnoreCase("rmse")) { // Errors for:  measure is not efficiency/validity/rmse
			throw new ParameterException("Parameter " + name + " should be efficiency, validity or rmse");
		}
	}

}

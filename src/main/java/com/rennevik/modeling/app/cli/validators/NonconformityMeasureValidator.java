/*
 * Checks a command-line value against a fixed list of measure names after lower-casing it, so
 * "ABS-Diff" passes.
 */
package com.rennevik.modeling.app.cli.validators;

import com.beust.jcommander.IParameterValidator;
import com.beust.jcommander.ParameterException;

import java.util.Arrays;
import java.util.List;

/**
 * Accepts the nonconformity measure names that NonconfMeasureOption handles, in any case.
 */
public class NonconformityMeasureValidator implements IParameterValidator {
	/**
	 * Long and short spellings are both listed, and the whole list appears in the error message.
	 */
	private static final List<String> MEASURES = Arrays.asList("default", "abs-diff", "normalized", "norm", "log-normalized", "log-norm");

	@Override
	public void validate(String name, String value) throws ParameterException {
		if (!MEASURES.contains(value.toLowerCase())) throw new ParameterException("Parameter " + name + " should be one of: " + MEASURES);
	}
}

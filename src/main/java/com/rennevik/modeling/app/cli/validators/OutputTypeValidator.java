/*
 * Validates an output format name without regard to case, and maps a format name onto the numeric
 * code stored in the shared CliSettings.outputFormat field.
 */
package com.rennevik.modeling.app.cli.validators;

import com.beust.jcommander.IParameterValidator;
import com.beust.jcommander.ParameterException;
import com.rennevik.modeling.app.cli.CliSettings;

public class OutputTypeValidator implements IParameterValidator {
	@Override
	public void validate(String name, String value) throws ParameterException {
		if (!value.equalsIgnoreCase("json") && !value.equalsIgnoreCase("plain") && !value.equalsIgnoreCase("sdf-v2000")
				&& !value.equalsIgnoreCase("sdf-v3000") && !value.equalsIgnoreCase("sdf")
				&& !value.equalsIgnoreCase("smiles"))
			throw new ParameterException("Parameter " + name + " should be either json, sdf, smiles or plain");
	}

	/**
	 * Maps plain, plain-text and smiles to 2, sdf and sdf-v2000 to 3, and sdf-v3000 to 4. Anything
	 * else, json included, maps to 1. Matching ignores case, so SDF gives 3.
	 */
	public static void setOutputFormatCPSign(String value) {
		if (value.equalsIgnoreCase("plain") || value.equalsIgnoreCase("plain-text"))
			CliSettings.outputFormat = 2;
		else if (value.equalsIgnoreCase("smiles"))
			CliSettings.outputFormat = 2;
		else if (value.equalsIgnoreCase("sdf") || value.equalsIgnoreCase("sdf-v2000"))
			CliSettings.outputFormat = 3;
		else if (value.equalsIgnoreCase("sdf-v3000"))
			CliSettings.outputFormat = 4;
		else
			CliSettings.outputFormat = 1;
	}
}

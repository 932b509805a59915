/*
 * JCommander validators that check an integer option lies in a fixed range starting at 1. The
 * outer class allows 1 to 5, and the nested subclasses narrow it to 1–4 and to 1 or 2
 * (classification or regression). Non-numeric text throws NumberFormatException from
 * Integer.parseInt, not ParameterException.
 */
package com.rennevik.modeling.app.cli.validators;

import com.beust.jcommander.IParameterValidator;
import com.beust.jcommander.ParameterException;

public class CPTypeInteger implements IParameterValidator {
	@Override
	public void validate(String name, String value) throws ParameterException {
		int n = Integer.parseInt(value);

		if (n <= 0 || n > 5) throw new ParameterException("Parameter " + name + " should be between 1-5");
	}

	public static class CPTypeNoTCPInteger extends CPTypeInteger {
		@Override
		public void validate(String name, String value) throws ParameterException {
			int n = Integer.parseInt(value);

			if (n <= 0 || n > 4) throw new ParameterException("Parameter " + name + " should be between 1-4");
		}
	}

	public static class CPTypeClassReg extends CPTypeInteger {
		@Override
		public void validate(String name, String value) throws ParameterException {
			int n = Integer.parseInt(value);

			if (n <= 0 || n > 2) throw new ParameterException("Parameter " + name + " should be 1 (classification) or 2 (regression)");
		}
	}
}

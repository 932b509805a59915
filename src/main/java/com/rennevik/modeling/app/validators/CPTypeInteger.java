/*
 * JCommander validators for a CP type number. The outer class accepts 1 to 5, and the nested
 * subclass narrows the range to 1 to 4.
 */
package com.rennevik.modeling.app.validators;

import com.beust.jcommander.IParameterValidator;
import com.beust.jcommander.ParameterException;

public class CPTypeInteger implements IParameterValidator {
	@Override
	public void validate(String name, String value)
			throws ParameterException {
		// A value that is not an integer makes parseInt throw NumberFormatException, not
		// ParameterException.
		int n = Integer.parseInt(value);
		if (n <= 0 || n > 5) { // Errors for:  only between 1-5
			throw new ParameterException("Parameter " + name + " should be between 1-5");
		}
	}

    /**
     * Overrides the check completely without calling super, so only the range 1 to 4 applies.
     */
    public static class CPTypeNoTCPInteger extends CPTypeInteger {
        @Override
        public void validate(String name, String value)
                throws ParameterException {
            int n = Integer.parseInt(value);
            if (n <= 0 || n > 4) { // Errors for:  only between 1-4
                throw new ParameterException("Parameter " + name + " should be between 1-4");
            }
        }
    }


}

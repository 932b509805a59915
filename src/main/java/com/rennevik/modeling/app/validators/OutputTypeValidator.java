/*
 * JCommander validator for the output format that accepts json, plain, sdf or smiles and rejects
 * anything else with a ParameterException.
 */
package com.rennevik.modeling.app.validators;

import com.beust.jcommander.IParameterValidator;
import com.beust.jcommander.ParameterException;

public class OutputTypeValidator implements IParameterValidator {
    @Override
    public void validate(String name, String value)
            throws ParameterException {
        // Every comparison ignores case, so values such as JSON or Sdf pass.
        if (!value.equalsIgnoreCase("json")
                && !value.equalsIgnoreCase("plain")
                && !value.equalsIgnoreCase("plain")
                && !value.equalsIgnoreCase("sdf")
                && !value.equalsIgnoreCase("smiles")) {
            throw new ParameterException("Parameter " + name + " should be either json, sdf, smiles or plain");
        }
    }

}

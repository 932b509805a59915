package com.rennevik.modeling.app.cli.validators;

import com.beust.jcommander.IParameterValidator;
import com.beust.jcommander.ParameterException;

public class OutputTypeValidator implements IParameterValidator{

    /**
     * Validate the parameter.
     *
     * @param name  The name of the parameter (e.g. "-host").
     * @param value The value of the parameter that we need to validate
     * @throws ParameterException Thrown if the value of the parameter is invalid.
     */
    @Override
    public void validate(String name, String value) throws ParameterException {
        // Accepts json, plain, sdf or smiles in any letter case, e.g. JSON or Plain; anything else
        // stops parsing with a ParameterException.
        if (!value.equalsIgnoreCase("json")
                && !value.equalsIgnoreCase("plain")
                && !value.equalsIgnoreCase("plain")
                && !value.equalsIgnoreCase("sdf")
                && !value.equalsIgnoreCase("smiles")) {

            throw new ParameterException("Parameter " + name + " should be either json, sdf, smiles or plain");
        }
    }
}

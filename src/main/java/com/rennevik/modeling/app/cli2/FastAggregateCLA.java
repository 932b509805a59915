package com.rennevik.modeling.app.cli2;

import com.beust.jcommander.Parameters;
import com.rennevik.modeling.app.cli.CliSettings;

/**
 * Options of the fast-aggregate command: the same options as aggregate, run under the
 * fastAggregate flag.
 */
@Parameters(commandDescription = "Aggregate models into a single \u00fcber-model")
public class FastAggregateCLA extends AggregateCLA {
	public static final String COMMAND_NAME = "fast-aggregate";

	@Override
	protected String commandName() {
		return COMMAND_NAME;
	}

	@Override
	public void configure() {
		// aggregate is cleared after super.configure, so only fastAggregate stays set.
		super.configure();
		CliSettings.aggregate = false;
		CliSettings.fastAggregate = true;
	}
}

package com.rennevik.modeling.app.cli;

/**
 * Runner of the fast-aggregate command, which does the aggregate job.
 */
public class FastAggregateCommand extends CliSettings {

    /**
     * Delegates to AggregateCommand.run unchanged, so both commands behave identically.
     */
    static void run() throws Exception {
        AggregateCommand.run();
    }
}

/*
 * Holds the top-level help and version flags; help = true lets JCommander accept them without
 * validating required options.
 */
package com.rennevik.modeling.app.cli2;

import com.beust.jcommander.Parameter;

public class TopLevelArgs {

    public TopLevelArgs(){
    	
    }
	
	@Parameter(names = {"-h", "--help", "man"}, help = true, description = "Print usage")
	public boolean usage = false;
	
	@Parameter(names = {"-v", "--version"}, help = true, description = "Print CPSign version")
	public boolean version = false;
}

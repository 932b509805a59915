package com.rennevik.modeling.io;

import java.io.BufferedWriter;
import java.io.IOException;

public interface TextOutput {

	/**
	 * flush pushes buffered text out; finish also completes any compression.
	 */
	void flush() throws IOException;
	
	void finish() throws IOException;
		
	BufferedWriter getWriter();
}

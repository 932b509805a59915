/*
 * Writes UTF-8 text to standard output through a buffered writer, optionally gzip-compressed;
 * callers write via getWriter, call flush to push text through every layer, and call finish once
 * at the end.
 */
package com.rennevik.modeling.io;

import java.io.BufferedWriter;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.zip.GZIPOutputStream;

public final class GzipTextOutput implements TextOutput {

	private BufferedWriter bw;
	private GZIPOutputStream gos;

	public GzipTextOutput(boolean gzipOutput) throws IOException  { 
		FilterOutputStream outputstream = System.out;
		outputstream.flush();
		if (gzipOutput) {
			// Sync-flush mode lets flush() emit all compressed data so far without ending the gzip
			// stream.
			gos = new GZIPOutputStream(outputstream, true);
			outputstream = gos;
		}
		bw = new BufferedWriter(new OutputStreamWriter(outputstream, IoDefaults.UTF8));
	}

	@Override
	public final void flush() throws IOException{
		bw.flush();
		if (gos != null) {
			gos.flush();
		}
		System.out.flush();
	}

	@Override
	public final void finish() throws IOException  {
		flush();
		if (gos != null) {
			gos.finish();
		}
		System.out.flush();
	}

	@Override
	public final BufferedWriter getWriter() {
		return bw;
	}
}

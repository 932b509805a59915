package com.rennevik.output;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.zip.GZIPOutputStream;

import com.rennevik.modeling.io.IoDefaults;
import com.rennevik.modeling.io.TextOutput;

/**
 * Text output to a file, optionally gzip-compressed: the file counterpart of
 * {@link com.rennevik.modeling.io.GzipTextOutput}, which writes to standard out.
 */
public final class FileTextOutput implements TextOutput {

	private final BufferedWriter bw;
	private final OutputStream fileStream;
	private GZIPOutputStream gos;

	public FileTextOutput(File outputFile, boolean gzipOutput) throws IOException {
		fileStream = new FileOutputStream(outputFile);
		OutputStream out = fileStream;
		if (gzipOutput) {
			// syncFlush is true, so flushing the writer also flushes the compressor and the text
			// written so far reaches the file.
			gos = new GZIPOutputStream(fileStream, true);
			out = gos;
		}
		bw = new BufferedWriter(new OutputStreamWriter(out, IoDefaults.UTF8));
	}

	@Override
	public void flush() throws IOException {
		bw.flush();
	}

	/** Flushes, completes the compression and closes the file */
	@Override
	public void finish() throws IOException {
		// Closing the writer closes the gzip stream, which writes the gzip trailer, and then the
		// file stream, so neither needs its own close.
		bw.close();
	}

	@Override
	public BufferedWriter getWriter() {
		return bw;
	}
}

package com.rennevik.modeling.cheminf.signatures;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes a list of signatures: UTF-8, one signature a line, line k holds feature id k.
 */
public class SignaturesIo {

	/**
	 * Closes the given stream.
	 */
	public static List<String> read(InputStream in) throws IOException {
		List<String> signatures = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Blank lines are dropped, so ids count only non-empty lines, and a trailing
				// newline adds nothing.
				if (!line.isEmpty())
					signatures.add(line);
			}
		}
		return signatures;
	}

	/**
	 * Writes the signatures and closes the stream (which finishes a wrapping compressor or cipher).
	 */
	public static void write(List<String> signatures, OutputStream out) throws IOException {
		try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8))) {
			for (String sig : signatures) {
				writer.write(sig);
				// Every signature, the last included, ends with '\n'. A signature holding a
				// newline would read back as two.
				writer.write('\n');
			}
		}
	}
}

/*
 * Checks that an argument file from FileUtils2 can be fed to JCommander's @-file expansion, that a
 * missing file is refused, that path helpers accept a readable file, and that ModelVersion parses
 * and prints versions consistently.
 */
package com.rennevik.modeling.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;

public class FileUtils2Test {

	/**
	 * A minimal JCommander target with one double option, used to see the argument file's values
	 * arrive.
	 */
	static class Args {
		@Parameter(names = "--cost")
		double cost;
	}

	@Test
	public void argumentFileIsResolvedAndExpanded(@TempDir Path dir) throws Exception {
		File argFile = dir.resolve("args.txt").toFile();
		Files.writeString(argFile.toPath(), "--cost\n5.5\n");
		// as CPSignCLI does: the @-file is resolved, then expanded by the parser
		String resolved = FileUtils2.readArgumentFile(argFile.getPath());
		Args args = new Args();
		// The "@" prefix makes JCommander read the options from that file, one per line, so
		// "--cost" and "5.5" become a single option.
		JCommander.newBuilder().addObject(args).build().parse("@" + resolved);
		assertEquals(5.5, args.cost, 1e-9);

		// A missing argument file throws IllegalArgumentException rather than passing a bad path
		// on to the parser.
		assertThrows(IllegalArgumentException.class, () -> FileUtils2.readArgumentFile(dir.resolve("missing.txt").toString()));
		assertTrue(FileUtils2.canRead(FileUtils2.toURI(argFile.getPath())));
	}

	@Test
	public void modelVersionRoundTrip() {
		// Printing and parsing a version with a suffix gives an equal version; a single number is
		// padded to "1.0.0", and non-numeric parts are refused.
		ModelVersion v = ModelVersion.parse("2.1.3-beta");
		assertEquals(v, ModelVersion.parse(v.toString()));
		assertEquals("1.0.0", ModelVersion.parse("1").toVersionString());
		assertThrows(IllegalArgumentException.class, () -> ModelVersion.parse("one.two"));
	}
}

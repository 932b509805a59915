/*
 * Checks the image files the predict command writes: their pixel size when a size is given, and
 * how untitled molecules are numbered. The training data is written to a temporary file for each
 * test, and model and images all live in that test's own directory. CliSettings and LicenseChecker
 * are static, so both are cleared after every test.
 */
package com.rennevik.modeling.app.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.beust.jcommander.JCommander;
import com.rennevik.modeling.app.cli2.PredictCLA;
import com.rennevik.modeling.commons.auth.License;
import com.rennevik.modeling.commons.auth.LicenseChecker;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PredictImagesTest {

	/**
	 * Tab-separated SMILES and class under a header line: six records labelled 1 and six labelled
	 * 0.
	 */
	private static final String TRAIN = "smiles\tclass\n"
			+ "Nc1ccc(cc1)C(=O)OCC\t1\nNc1ccccc1\t1\nO=[N+]([O-])c1ccccc1\t1\nNc1ccc(N)cc1\t1\n"
			+ "O=[N+]([O-])c1ccc(N)cc1\t1\nCc1ccc(N)cc1\t1\nCCO\t0\nCCCCO\t0\nCC(=O)O\t0\n"
			+ "CCCC(=O)O\t0\nOCC(O)CO\t0\nCC(C)O\t0\n";

	@TempDir
	Path dir;

	@AfterEach
	public void reset() {
		LicenseChecker.reset();
		CliSettings.reset();
	}

	/** Runs predict (TCP, trained from a small SMILES file) behind an in-memory licence. */
	private void predict(String... imageArgs) throws Exception {
		File train = dir.resolve("train.smi").toFile();
		Files.write(train.toPath(), TRAIN.getBytes(StandardCharsets.UTF_8));
		// "-t" gives training data and no model file, so the model is trained within the same run;
		// "-if" with img.png leads to files named img-<title>.png or img-<number>.png, as the
		// tests expect.
		String[] base = { "--license", "not-read", "-c", "5", "-t", train.getPath(), "-rn", "class", "-l", "0", "1",
				"--percentiles", "5", "-o", dir.resolve("out.json").toString(),
				"-im", "-if", dir.resolve("img.png").toString() };
		// The base arguments come first, followed by the test's own image options.
		String[] args = new String[base.length + imageArgs.length];
		System.arraycopy(base, 0, args, 0, base.length);
		System.arraycopy(imageArgs, 0, args, base.length, imageArgs.length);

		// CliSettings is cleared before parsing as well as after the test.
		CliSettings.reset();
		PredictCLA cla = new PredictCLA();
		JCommander.newBuilder().addObject(cla).build().parse(args);
		cla.configure();
		long now = System.currentTimeMillis();
		// 86400000 ms is one day, so the licence is valid from a day before now to a day after.
		CliSettings.license = new License(License.Type.PRO, "Test", new Date(now - 86400000L), new Date(now + 86400000L), null);
		LicenseChecker.check(CliSettings.license);
		PredictCommand.run();
	}

	@Test
	public void significantSignatureImageWithColorLegend() throws Exception {
		// The title after the SMILES, mol1, becomes the file suffix, and the PNG must be exactly
		// the 300 by 250 pixels given with "-iw" and "-ih".
		predict("-sm", "CCCNc1ccc(cc1)[N+](=O)[O-] mol1", "--color-sign-only", "--color-legend", "--atom-numbers", "-iw", "300", "-ih", "250");
		BufferedImage img = ImageIO.read(dir.resolve("img-mol1.png").toFile());
		assertEquals(300, img.getWidth());
		assertEquals(250, img.getHeight());
	}

	/** Each molecule without a title moves the image counter by one. */
	@Test
	public void untitledMoleculesGetConsecutiveImageNumbers() throws Exception {
		// Two molecules without titles, under a header line.
		File smi = dir.resolve("new.smi").toFile();
		Files.write(smi.toPath(), "smiles\nCCCNc1ccccc1\nOCCCO\n".getBytes(StandardCharsets.UTF_8));
		predict("-p", smi.getPath());
		List<String> names = new ArrayList<>();
		for (String name : dir.toFile().list())
			if (name.startsWith("img-"))
				names.add(name);
		// Names are sorted by their digits, so "img-12.png" sorts as 12 and would come after
		// img-9. The start number is not fixed, so only consecutive numbers from the first are
		// required.
		Collections.sort(names, Comparator.comparingInt(n -> Integer.parseInt(n.replaceAll("\\D", ""))));
		int first = Integer.parseInt(names.get(0).replaceAll("\\D", ""));
		assertEquals(Arrays.asList("img-" + first + ".png", "img-" + (first + 1) + ".png"), names);
	}
}

/*
 * Parses argument lists into CLA objects with JCommander, then checks what configure puts into
 * CliSettings and which option values the validators refuse during parsing.
 */
package com.rennevik.modeling.app.cli2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;
import com.rennevik.modeling.app.cli.CliSettings;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class CLIArgumentsTest {

	private static void parse(Object cla, String... args) {
		JCommander.newBuilder().addObject(cla).build().parse(args);
	}

	@Test
	public void listsAreSplitIntoNumbersAndLabels() {
		CliSettings.reset();
		PredictCLA predict = new PredictCLA();
		// "-co 0.9,0.7" is expected back as [0.7, 0.9], so the order given is not kept; "-di 1 2"
		// takes two separate values and gives [1.0, 2.0].
		parse(predict, "--license", "x", "-c", "2", "-m", "model.cpsign", "-co", "0.9,0.7", "-di", "1", "2");
		predict.configure();
		assertEquals(Arrays.asList(0.7, 0.9), CliSettings.confidences);
		assertEquals(Arrays.asList(1.0, 2.0), CliSettings.distances);

		TrainCLA train = new TrainCLA();
		// Labels given as one comma-joined value "a,b" are expected as two labels.
		parse(train, "--license", "x", "-c", "1", "-t", "train.smi", "-l", "a,b", "-mn", "m", "-mo", "m.cpsign");
		train.configure();
		assertEquals(Arrays.asList("a", "b"), CliSettings.labels);
	}

	@Test
	public void validatorsRefuseValuesOutsideTheirRange() {
		String[] base = { "--license", "x", "-c", "2", "-t", "train.smi", "-mn", "m", "-mo", "m.cpsign" };
		// Each refused value throws ParameterException during parsing, before configure. The last
		// parse uses in-range values and mixed-case names that must be accepted: "-cr" 0.3 but not
		// 1, cost 0 but not -0.5, "Log-Norm" and "STEREO".
		assertThrows(ParameterException.class, () -> parse(new TrainCLA(), concat(base, "-cr", "1")));
		assertThrows(ParameterException.class, () -> parse(new TrainCLA(), concat(base, "--cost", "-0.5")));
		assertThrows(ParameterException.class, () -> parse(new TrainCLA(), concat(base, "--nonconf-measure", "bogus")));
		assertThrows(ParameterException.class, () -> parse(new TrainCLA(), concat(base, "-sg", "bogus")));
		// AggregateCLA refuses "-mt" with the value 5.
		assertThrows(ParameterException.class, () -> parse(new AggregateCLA(), "--license", "x", "-m", "a", "-mn", "m", "-mt", "5"));
		parse(new TrainCLA(), concat(base, "-cr", "0.3", "--cost", "0", "--nonconf-measure", "Log-Norm", "-sg", "STEREO"));
	}

	/**
	 * Returns a new array with b after a and changes neither input, so base can be reused by every
	 * assertion.
	 */
	private static String[] concat(String[] a, String... b) {
		String[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}

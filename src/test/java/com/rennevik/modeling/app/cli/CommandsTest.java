/*
 * Trains four models once, two for classification and two for regression, into a temporary
 * directory shared by the whole class, and reuses them in the predict, aggregate and validate
 * tests. Each test then checks the files or console output its command leaves. CliSettings and
 * LicenseChecker are static, so run clears the settings before each command and resetLicense
 * clears the checker after each test. The tests depend on the trained models, not on each other.
 */
package com.rennevik.modeling.app.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beust.jcommander.JCommander;
import com.rennevik.modeling.app.cli2.AggregateCLA;
import com.rennevik.modeling.app.cli2.CPSignGeneralOpts;
import com.rennevik.modeling.app.cli2.CrossValidateCLA;
import com.rennevik.modeling.app.cli2.FastAggregateCLA;
import com.rennevik.modeling.app.cli2.GensignCLA;
import com.rennevik.modeling.app.cli2.PrecomputeCLA;
import com.rennevik.modeling.app.cli2.PredictCLA;
import com.rennevik.modeling.app.cli2.TrainCLA;
import com.rennevik.modeling.app.cli2.TuneCLA;
import com.rennevik.modeling.app.cli2.ValidateCLA;
import com.rennevik.modeling.commons.auth.License;
import com.rennevik.modeling.commons.auth.LicenseChecker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each command behind the licence check: its arguments are parsed by the real CLA class, the
 * licence is built in memory and the command's runner is called.
 */
public class CommandsTest {

	/**
	 * Milliseconds in one day, used to open the licence window one day before now and close it one
	 * day after.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	/**
	 * Shared arguments for the classification trainings: the response column "class" and the two
	 * labels it may hold.
	 */
	private static final String[] CLASS_LABELS = { "-rn", "class", "-l", "lipophilic", "hydrophilic" };

	@TempDir
	static Path dir;

	/**
	 * Absolute paths to the resource files and to the trained models, set once by trainModels.
	 */
	static String smi;
	static String sdf;
	static String acpClass1, acpClass2, acpReg1, acpReg2;

	/**
	 * Lets a static command method that throws checked exceptions, such as TrainCommand::run, be
	 * passed as a method reference.
	 */
	interface Runner {
		void run() throws Exception;
	}

	/** Parses the arguments with the CLA, sets a licence in memory and runs the command. */
	static void run(CPSignGeneralOpts cla, Runner runner, String... args) throws Exception {
		// CliSettings is static, so values left by an earlier command would otherwise leak into
		// this one.
		CliSettings.reset();
		List<String> all = new ArrayList<>(Arrays.asList(args));
		// Every command line gets a --license argument; the licence the command runs with is the
		// one built in memory below.
		all.add("--license");
		all.add("unused.license");
		JCommander.newBuilder().addObject(cla).build().parse(all.toArray(new String[0]));
		// configure turns the parsed fields into CliSettings values, for example a sorted list of
		// confidences.
		cla.configure();
		Date now = new Date();
		// Valid from one day before now to one day after, so it is current whenever the test runs.
		License license = new License(License.Type.PRO, "Tester", new Date(now.getTime() - DAY), new Date(now.getTime() + DAY), null);
		// The licence is registered with LicenseChecker and stored in CliSettings before the
		// command starts.
		LicenseChecker.check(license);
		CliSettings.license = license;
		runner.run();
	}

	static String path(String name) {
		return dir.resolve(name).toString();
	}

	/**
	 * Trains one model of the given type with "-nr 2", the given seed and "--percentiles 0",
	 * writes it under name in the temporary directory and returns its path; extra carries the
	 * response column and any labels.
	 */
	static String train(String name, String cptype, String seed, String... extra) throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList("-t", smi, "-c", cptype, "-nr", "2", "--seed", seed,
				"--percentiles", "0", "-mo", path(name), "-mn", name));
		args.addAll(Arrays.asList(extra));
		run(new TrainCLA(), TrainCommand::run, args.toArray(new String[0]));
		return path(name);
	}

	@BeforeAll
	static void trainModels() throws Exception {
		// The resources are turned into absolute file paths because the commands take paths, not
		// classpath names.
		smi = new File(CommandsTest.class.getResource("/chem/molecules.smi").toURI()).getAbsolutePath();
		sdf = new File(CommandsTest.class.getResource("/chem/molecules.sdf").toURI()).getAbsolutePath();
		// Type "1" is trained on the class labels and type "2" on logP, each twice with seeds "1"
		// and "2", so there are two distinct models to aggregate.
		acpClass1 = train("class1.cpsign", "1", "1", CLASS_LABELS);
		acpClass2 = train("class2.cpsign", "1", "2", CLASS_LABELS);
		acpReg1 = train("reg1.cpsign", "2", "1", "-rn", "logP");
		acpReg2 = train("reg2.cpsign", "2", "2", "-rn", "logP");
	}

	/**
	 * Clears the licence that run registered, so the next test starts without one.
	 */
	@AfterEach
	void resetLicense() {
		LicenseChecker.reset();
	}

	static String read(String file) throws Exception {
		return new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Only true for a non-empty file; File.length returns 0 for a missing file, so a missing
	 * output also fails.
	 */
	static boolean written(String file) {
		return new File(file).length() > 0;
	}

	@Test
	public void precompute() throws Exception {
		run(new PrecomputeCLA(), PrecomputeCommand::run, "-t", sdf, "-c", "1", "-rn", "class", "-l", "lipophilic", "hydrophilic",
				"-mo", path("pre.cpsign"), "-mn", "pre");
		assertTrue(written(path("pre.cpsign")));
	}

	@Test
	public void trainAcpClassificationAndRegression() {
		assertTrue(written(acpClass1));
		assertTrue(written(acpReg1));
	}

	@Test
	public void trainCcpClassificationAndRegression() throws Exception {
		// Types "3" and "4" use the same arguments as the models trained in trainModels.
		assertTrue(written(train("ccpc.cpsign", "3", "1", CLASS_LABELS)));
		assertTrue(written(train("ccpr.cpsign", "4", "1", "-rn", "logP")));
	}

	@Test
	public void trainTcp() throws Exception {
		assertTrue(written(train("tcp.cpsign", "5", "1", CLASS_LABELS)));
	}

	@Test
	public void trainFromPrecomputed() throws Exception {
		// The data is precomputed as type "2" with logP, and training then reads it with "-m" in
		// place of "-t" and the same type.
		run(new PrecomputeCLA(), PrecomputeCommand::run, "-t", smi, "-c", "2", "-rn", "logP",
				"-mo", path("prereg.cpsign"), "-mn", "prereg");
		run(new TrainCLA(), TrainCommand::run, "-m", path("prereg.cpsign"), "-c", "2", "-nr", "2",
				"--percentiles", "0", "-mo", path("fromPre.cpsign"), "-mn", "fromPre");
		assertTrue(written(path("fromPre.cpsign")));
	}

	@Test
	public void predictSmilesAsJson() throws Exception {
		// Two p-values are expected, matching the model's two labels.
		run(new PredictCLA(), PredictCommand::run, "-m", acpClass1, "-c", "1", "-sm", "CCCCCCO",
				"-co", "0.7,0.9", "-of", "json", "-o", path("pred.json"));
		JSONObject json = (JSONObject) new JSONParser().parse(read(path("pred.json")).trim());
		assertEquals(2, ((JSONObject) json.get("pValues")).size());
	}

	@Test
	public void predictFileAsSmilesWithDistances() throws Exception {
		run(new PredictCLA(), PredictCommand::run, "-m", acpReg1, "-c", "2", "-p", smi,
				"-co", "0.8", "-di", "1.0", "-of", "smiles", "-o", path("pred.smi"));
		List<String> lines = Files.readAllLines(new File(path("pred.smi")).toPath());
		// header and one line per molecule
		assertEquals(Files.readAllLines(new File(smi).toPath()).size(), lines.size());
	}

	@Test
	public void predictFileAsSdfWithGradient() throws Exception {
		// With "-cg", each SDF record, which ends in $$$$, is expected to carry a
		// Significant_Signature field.
		run(new PredictCLA(), PredictCommand::run, "-m", acpReg1, "-c", "2", "-p", sdf,
				"-co", "0.8", "-cg", "-of", "sdf", "-o", path("pred.sdf"));
		String out = read(path("pred.sdf"));
		assertTrue(out.contains("$$$$"));
		assertTrue(out.contains("> <Significant_Signature>"));
	}

	/** The significant-signature image is tested in PredictImagesTest. */
	@Test
	public void predictGradientImage() throws Exception {
		// The image path points into an images subfolder that does not exist beforehand; list
		// returns null if the command never creates it, so the test fails in that case too.
		run(new PredictCLA(), PredictCommand::run, "-m", acpClass1, "-c", "1", "-sm", "CCCCCCO",
				"-co", "0.8", "-o", path("img.json"), "-im", "-if", path("images/gradient.png"));
		assertTrue(new File(path("images")).list().length > 0);
	}

	@Test
	public void gensign() throws Exception {
		// The SMILES file begins with a header line, so one output line per molecule is one fewer
		// than the input lines, and the first line is expected to name generatedSignatures.
		run(new GensignCLA(), SignatureCommand::run, "-p", smi, "-o", path("signs.json"));
		List<String> lines = Files.readAllLines(new File(path("signs.json")).toPath());
		assertEquals(Files.readAllLines(new File(smi).toPath()).size() - 1, lines.size());
		assertTrue(lines.get(0).contains("generatedSignatures"));
	}

	@Test
	public void crossvalidate() throws Exception {
		// This test makes no assertions; it passes if cross-validation completes without throwing.
		run(new CrossValidateCLA(), CrossValidateCommand::run, "-t", smi, "-c", "1", "-k", "3", "-nr", "2",
				"--seed", "1", "-rn", "class", "-l", "lipophilic", "hydrophilic");
	}

	@Test
	public void tune() throws Exception {
		// System.out is swapped for a buffer to capture the console and restored in finally, so a
		// failing run does not leave later tests printing into it.
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setOut(new PrintStream(console, true));
		try {
			run(new TuneCLA(), TuneCommand::run, "-t", smi, "-c", "2", "-rn", "logP", "-k", "3", "-nr", "2",
					"--seed", "1", "--cost-range", "0:2:2", "--tolerance", "0.5", "-a", "-o", path("tune.txt"));
		} finally {
			System.setOut(out);
		}
		// each grid point is printed once on the console, as in the output file
		assertEquals(read(path("tune.txt")).split("Validity=").length, console.toString().split("Validity=").length);
	}

	@Test
	public void tuneRegressionOnRmseReportsTheBetaUsed() throws Exception {
		// The RMSE report must name its criterion and the beta from --beta-values; the whole file
		// is passed as the failure message.
		run(new TuneCLA(), TuneCommand::run, "-t", smi, "-c", "2", "-rn", "logP", "-k", "3", "-nr", "2",
				"--seed", "1", "--cost-range", "0:2:2", "--tolerance", "0.5", "-op", "rmse",
				"--nonconf-measure", "log-norm", "--beta-values", "0.5", "-o", path("tune-rmse.txt"));
		String out = read(path("tune-rmse.txt"));
		assertTrue(out.contains("RMSE as optimization criteria") && out.contains("Beta:  0.5"), out);
	}

	@Test
	public void aggregateAndFastAggregate() throws Exception {
		// AggregateCLA takes its models as separate arguments and FastAggregateCLA takes them as
		// one comma-joined argument; fastAggregate, read after both runs, is left set by the
		// second one.
		run(new AggregateCLA(), AggregateCommand::run, "-m", acpClass1, acpClass2, "-mt", "3",
				"-mo", path("agg.cpsign"), "-mn", "agg");
		run(new FastAggregateCLA(), FastAggregateCommand::run, "-m", acpReg1 + "," + acpReg2, "-mt", "4",
				"-mo", path("fastagg.cpsign"), "-mn", "fastagg");
		assertTrue(written(path("agg.cpsign")));
		assertTrue(written(path("fastagg.cpsign")));
		assertTrue(CliSettings.fastAggregate);
	}

	@Test
	public void validate() throws Exception {
		// The classification run writes JSON with "-o"; the regression run has no "-o" and only
		// has to finish.
		run(new ValidateCLA(), ValidateCommand::run, "-m", acpClass1, "-c", "1", "-p", smi, "-vp", "class",
				"-co", "0.8", "-P", "-o", path("validated.json"));
		run(new ValidateCLA(), ValidateCommand::run, "-m", acpReg1, "-c", "2", "-p", smi, "-vp", "logP",
				"-co", "0.8");
		assertTrue(written(path("validated.json")));
	}
}

/*
 * Runs grid searches over LibSVM and LibLinear sparse predictors loaded from the classification
 * and regression resources, and sends the search log to a StringWriter. Each test checks that the
 * chosen parameter lies on the grid set through the START, END and STEP setters. It also checks
 * that the returned response value equals the best value that bestWritten parses back out of that
 * log. The licence built in license() is both registered with LicenseChecker and handed to every
 * predictor, so @BeforeAll runs it before any test.
 */
package com.rennevik.modeling.gridsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.rennevik.modeling.commons.auth.License;
import com.rennevik.modeling.commons.auth.LicenseChecker;
import com.rennevik.modeling.gridsearch.GridSearch.OptimizationType;
import com.rennevik.modeling.ml.cp.acp.ACPClassifier;
import com.rennevik.modeling.ml.cp.acp.ACPRegressionImpl;
import com.rennevik.modeling.ml.cp.icp.LibLinearIcpRegression;
import com.rennevik.modeling.ml.cp.icp.LibSvmClassificationICP;
import com.rennevik.modeling.sparsepredictor.LicensedSparsePredictor;
import com.rennevik.modeling.sparsepredictor.SparsePredictor.PredictorType;

/** Grid search through sparse predictors, behind the licence check with an in-memory licence */
public class GridSearchTest {

	/**
	 * Shared by both tests: set once in license() and passed to each LicensedSparsePredictor
	 * constructor.
	 */
	private static License license;

	@BeforeAll
	public static void license() throws Exception {
		// One day in milliseconds, so the licence runs from yesterday to tomorrow and is current
		// whenever the tests run.
		long day = 24L * 3600 * 1000;
		license = new License(License.Type.PRO, "test", new Date(System.currentTimeMillis() - day),
				new Date(System.currentTimeMillis() + day), null);
		LicenseChecker.check(license);
	}

	/** The smallest value of the given measure among the valid lines the search wrote */
	private static double bestWritten(String log, String measure) {
		// measure is spliced into the pattern as regex text, so it must hold no regex
		// metacharacters; the group takes signed decimal or exponent numbers, so a line holding
		// "RMSE=0.42" yields 0.42.
		Pattern p = Pattern.compile(measure + "=([-0-9.Ee]+)");
		// If no valid line carries the measure, MAX_VALUE is returned and the assertEquals that
		// compares it fails.
		double best = Double.MAX_VALUE;
		for (String line : log.split("\n")) {
			Matcher m = p.matcher(line);
			// Lines marked "Not valid" are skipped so their value can never become the minimum;
			// find() takes only the first match on each line.
			if (!line.contains("Not valid") && m.find())
				best = Math.min(best, Double.parseDouble(m.group(1)));
		}
		return best;
	}

	@Test
	public void classificationOverCostAndGamma() throws Exception {
		LicensedSparsePredictor p = new LicensedSparsePredictor(PredictorType.ACP_CLASSIFICATION,
				ACPClassifier.createAggregated(new LibSvmClassificationICP(), 2, 0.2), license);
		p.loadSparseRecords(LicensedSparsePredictor.class.getResourceAsStream("classification.svm"));
		GridSearch gs = new GridSearch(3, 2, 0.2, 0.8, 0.2);
		// The accepted C values below, 0.5 and 2.0, are 2 raised to these start and end exponents,
		// just as the accepted gamma values 0.125 and 0.5 are 2 raised to -3 and -1.
		gs.setC_START(-1);
		gs.setC_END(1);
		gs.setGamma_START(-3);
		gs.setGamma_END(-1);
		StringWriter log = new StringWriter();
		gs.setWriter(log);
		GridSearchResult res = gs.gridsearchClassification(p, OptimizationType.OPTIMIZE_EFFICIENCY);
		assertTrue(Arrays.asList(0.5, 2.0).contains(res.getOptimalC()), res.toString());
		assertTrue(Arrays.asList(0.125, 0.5).contains(res.getOptimalGamma()), res.toString());
		// The optimum must equal, within 0.01, the lowest efficiency among the valid log lines;
		// the whole log is the failure message.
		assertEquals(bestWritten(log.toString(), "Efficency"), res.getOptimalResponseValue(), 0.01, log.toString());
	}

	@Test
	public void regressionOptimisesTheChosenObjective() throws Exception {
		LicensedSparsePredictor p = new LicensedSparsePredictor(PredictorType.ACP_REGRESSION,
				ACPRegressionImpl.createACP(new LibLinearIcpRegression(), 2, 0.2), license);
		p.loadSparseRecords(LicensedSparsePredictor.class.getResourceAsStream("regression.svm"));
		GridSearch gs = new GridSearch(3, 2, 0.2, 0.8, 0.2);
		// With start -3, end 3 and step 3, the accepted C values 0.125, 1.0 and 8.0 are 2 raised
		// to -3, 0 and 3.
		gs.setC_START(-3);
		gs.setC_END(3);
		gs.setC_STEP(3);
		StringWriter log = new StringWriter();
		gs.setWriter(log);
		GridSearchResult res = gs.gridsearchRegression(p, OptimizationType.OPTIMIZE_RMSE);
		assertTrue(Arrays.asList(0.125, 1.0, 8.0).contains(res.getOptimalC()), res.toString());
		// the returned value is the best RMSE of the valid combinations, not a validity
		assertEquals(bestWritten(log.toString(), "RMSE"), res.getOptimalResponseValue(), 0.01, log.toString());
	}
}

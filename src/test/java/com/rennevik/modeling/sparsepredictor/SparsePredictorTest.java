/*
 * Runs the licensed sparse predictor through training, prediction, cross-validation and saving, on
 * this package's classification and regression resources. It covers aggregated LibLinear
 * classification and regression and transductive classification. The licence made in license() is
 * registered with LicenseChecker and also given to each predictor and to the loader, so the
 * @BeforeAll step must come first. POSITIVE and NEGATIVE are fixed feature vectors whose p-values
 * must favour class 1 and class 0, and the save tests compare them before and after a round trip.
 */
package com.rennevik.modeling.sparsepredictor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.rennevik.modeling.commons.auth.License;
import com.rennevik.modeling.commons.auth.LicenseChecker;
import com.rennevik.modeling.data.SparseFeature;
import com.rennevik.modeling.io.bndTools.BNDLoader;
import com.rennevik.modeling.ml.CVResult;
import com.rennevik.modeling.ml.cp.CPRegressionResult;
import com.rennevik.modeling.ml.cp.acp.ACPClassifier;
import com.rennevik.modeling.ml.cp.acp.ACPRegressionImpl;
import com.rennevik.modeling.ml.cp.icp.LibLinearIcpClassification;
import com.rennevik.modeling.ml.cp.icp.LibLinearIcpRegression;
import com.rennevik.modeling.ml.cp.tcp.LibLinearTCPClassification;
import com.rennevik.modeling.ml.cp.tcp.TCPModel;
import com.rennevik.modeling.sparsepredictor.SparsePredictor.PredictorType;

/** The sparse predictor jobs, run behind the licence check with an in-memory licence */
public class SparsePredictorTest {

	/**
	 * Set once in license() and passed to each predictor and to BNDLoader.
	 */
	private static License license;

	// clearly class 1 (features 1 and 2 high) and clearly class 0 (features 3 and 4 high)
	private static final List<SparseFeature> POSITIVE = SparseModelPredictor.toSparse("0 1:3.0 2:3.0 5:1.0");
	private static final List<SparseFeature> NEGATIVE = SparseModelPredictor.toSparse("0 3:3.0 4:3.0 5:1.0");

	@BeforeAll
	public static void license() throws Exception {
		// One day in milliseconds, so the licence is current from yesterday to tomorrow.
		long day = 24L * 3600 * 1000;
		license = new License(License.Type.PRO, "test", new Date(System.currentTimeMillis() - day),
				new Date(System.currentTimeMillis() + day), null);
		LicenseChecker.check(license);
	}

	/**
	 * Builds three aggregated models and loads the records but does not train; each caller trains
	 * it, except crossValidate, which is run on the untrained predictor.
	 */
	private static LicensedSparsePredictor acpClassification() throws Exception {
		LicensedSparsePredictor p = new LicensedSparsePredictor(PredictorType.ACP_CLASSIFICATION,
				ACPClassifier.createAggregated(new LibLinearIcpClassification(), 3, 0.2), license);
		p.loadSparseRecords(SparsePredictorTest.class.getResourceAsStream("classification.svm"));
		return p;
	}

	@Test
	public void acpClassificationMondrian() throws Exception {
		LicensedSparsePredictor p = acpClassification();
		p.train();
		double[] pos = p.predictMondrian(POSITIVE);
		double[] neg = p.predictMondrian(NEGATIVE);
		// One p-value per class.
		assertEquals(2, pos.length);
		assertTrue(pos[1] > pos[0], Arrays.toString(pos));
		assertTrue(neg[0] > neg[1], Arrays.toString(neg));
	}

	@Test
	public void acpRegressionIntervals() throws Exception {
		LicensedSparsePredictor p = new LicensedSparsePredictor(PredictorType.ACP_REGRESSION,
				ACPRegressionImpl.createACP(new LibLinearIcpRegression(), 3, 0.2), license);
		p.loadSparseRecords(getClass().getResourceAsStream("regression.svm"));
		p.train();
		// y is about 2*x1 - x2 + 0.5*x5 = 4.5
		List<CPRegressionResult> res = p.predict(SparseModelPredictor.toSparse("0 1:3.0 2:2.0 5:1.0"), Arrays.asList(0.5, 0.9));
		assertEquals(2, res.size());
		double lo50 = res.get(0).getInterval().getValue0(), hi50 = res.get(0).getInterval().getValue1();
		double lo90 = res.get(1).getInterval().getValue0(), hi90 = res.get(1).getInterval().getValue1();
		// The point estimate must lie strictly inside the 50% interval, and the 50% interval
		// strictly inside the 90% one.
		assertTrue(lo50 < res.get(0).getY_hat() && res.get(0).getY_hat() < hi50, res.get(0).toString());
		assertTrue(lo90 < lo50 && hi50 < hi90, res.toString());
		assertTrue(Math.abs(res.get(0).getY_hat() - 4.5) < 1.5, res.get(0).toString());
	}

	@Test
	public void tcpClassification() throws Exception {
		LicensedSparsePredictor p = new LicensedSparsePredictor(PredictorType.TCP_CLASSIFICATION,
				new LibLinearTCPClassification(), license);
		p.loadSparseRecords(getClass().getResourceAsStream("classification.svm"));
		p.train();
		double[] pos = p.predictMondrian(POSITIVE);
		assertTrue(pos[1] > pos[0], Arrays.toString(pos));
	}

	@Test
	public void saveAndLoadGivesSameResults(@TempDir File dir) throws Exception {
		LicensedSparsePredictor p = acpClassification();
		p.train();
		File jar = new File(dir, "sparse.jar");
		p.saveModel(jar, true);
		// The saved jar is read back through BNDLoader with the same licence and cast to the
		// predictor type.
		LicensedSparsePredictor loaded = (LicensedSparsePredictor) BNDLoader.loadModelAPI(jar.toURI(), license);
		assertArrayEquals(p.predictMondrian(POSITIVE), loaded.predictMondrian(POSITIVE), 1e-9);
		assertArrayEquals(p.predictMondrian(NEGATIVE), loaded.predictMondrian(NEGATIVE), 1e-9);
	}

	@Test
	public void tcpSavedToStreamAndAddedBack() throws Exception {
		LicensedSparsePredictor p = new LicensedSparsePredictor(PredictorType.TCP_CLASSIFICATION,
				new LibLinearTCPClassification(), license);
		p.loadSparseRecords(getClass().getResourceAsStream("classification.svm"));
		p.train();
		ByteArrayOutputStream bundle = new ByteArrayOutputStream();
		p.saveModel(bundle, false);
		// The cast tells Java which constructor overload receives the null; the model then arrives
		// from the saved bytes through addModel.
		LicensedSparsePredictor loaded = new LicensedSparsePredictor(PredictorType.TCP_CLASSIFICATION, (TCPModel) null, license);
		loaded.addModel(new ByteArrayInputStream(bundle.toByteArray()));
		assertArrayEquals(p.predictMondrian(POSITIVE), loaded.predictMondrian(POSITIVE), 1e-9);
	}

	@Test
	public void crossValidate() throws Exception {
		CVResult cv = acpClassification().crossValidate(5, 2, 0.2, 0.8);
		// Validity must be above 0.6 and at most 1, a loose bound around the 0.8 confidence.
		assertTrue(cv.getValidity() > 0.6 && cv.getValidity() <= 1.0, "validity " + cv.getValidity());
		assertTrue(cv.getEfficiency() > 0, "efficiency " + cv.getEfficiency());
	}
}

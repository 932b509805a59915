/*
 * Round-trips models through jar bundles. Each test builds or trains a model from the molecule
 * files under /chem/ and writes it with BundleWriter or the model's own save methods. It then
 * loads the model back with BNDLoader and compares the data, metadata or predictions with the
 * original. The static license, made once before all tests, supplies the encryption spec for
 * encrypted bundles. Those bundles are checked twice: contains must not find a stored signature in
 * plain text, and loading without the spec must fail.
 */
package com.rennevik.modeling.io.bndTools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rennevik.modeling.DefaultSeeds;
import com.rennevik.modeling.OSGiSaveableModel;
import com.rennevik.modeling.cheminf.SignaturesCPClassification;
import com.rennevik.modeling.cheminf.SignaturesCPRegression;
import com.rennevik.modeling.cheminf.SignaturesProblem;
import com.rennevik.modeling.commons.ModelVersion;
import com.rennevik.modeling.commons.auth.License;
import com.rennevik.modeling.commons.auth.LicenseChecker;
import com.rennevik.modeling.encryption.AesEncryptionSpec;
import com.rennevik.modeling.encryption.EncryptionSpecification;
import com.rennevik.modeling.io.chemreader.MolReaderFactory;
import com.rennevik.modeling.ml.cp.acp.ACPClassification;
import com.rennevik.modeling.ml.cp.acp.ACPClassifier;
import com.rennevik.modeling.ml.cp.acp.ACPRegressionImpl;
import com.rennevik.modeling.ml.cp.icp.LibLinearIcpClassification;
import com.rennevik.modeling.ml.cp.icp.LibLinearIcpRegression;
import com.rennevik.modeling.ml.cp.tcp.LibLinearTCPClassification;
import com.rennevik.modeling.sparsepredictor.SparseModelPredictor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.jar.JarFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

public class BundleWriterTest {

	/**
	 * Label order matters: the same list is passed to fromChemFile and later compared by equality
	 * with the labels of the loaded model.
	 */
	static final List<String> LABELS = Arrays.asList("hydrophilic", "lipophilic");
	/**
	 * Used only as prediction inputs, so that each original model and its reloaded copy can be
	 * compared molecule by molecule.
	 */
	static final List<String> NEW_MOLS = Arrays.asList("CCCCCCCCCCCC", "OCC(O)C(O)CO", "Oc1ccc(Cl)cc1");

	static License license;

	/**
	 * With JUnit's default per-method lifecycle, each test gets a fresh directory, so fixed file
	 * names cannot clash between tests.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	public static void license() throws Exception {
		// 16 random bytes give a 128-bit AES key that differs on each run, so no bundle from an
		// earlier run can be read with it.
		byte[] key = new byte[16];
		new SecureRandom().nextBytes(key);
		// One day is 24 * 3600 * 1000 = 86,400,000 ms; the validity window runs from a day before
		// now to a day after, so it covers the test run.
		long day = 24L * 3600 * 1000;
		license = new License(License.Type.PRO, "Test holder", new Date(System.currentTimeMillis() - day),
				new Date(System.currentTimeMillis() + day), new AesEncryptionSpec(key));
		LicenseChecker.check(license);
	}

	static URI resource(String name) throws Exception {
		// getResource returns null for a missing file, so a missing test resource surfaces here as
		// a NullPointerException.
		return BundleWriterTest.class.getResource("/chem/" + name).toURI();
	}

	static IAtomContainer mol(String smiles) throws Exception {
		return new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles);
	}

	@Test
	public void precomputedDataBundle() throws Exception {
		SignaturesProblem problem = new SignaturesProblem();
		problem.fromChemFile(resource("molecules.smi"), "class", LABELS);
		LabeledPrecomputedModel model = new LabeledPrecomputedModel(problem, "logp data", ModelVersion.parse("1.2.0"), "test", LABELS);
		File plain = dir.resolve("data.jar").toFile();
		BundleWriter.createTemporary().writeProblemBundle(model, plain, true, false, null);

		// A null spec is passed because this bundle was written unencrypted.
		LabeledPrecomputedModel loaded = (LabeledPrecomputedModel) BNDLoader.loadModel(plain.toURI(), null);
		assertEquals(problem, loaded.getProblem());
		assertEquals(LABELS, loaded.getLabels());
		assertEquals("logp data", loaded.getModelName());
		assertEquals(ModelVersion.parse("1.2.0"), loaded.getModelVersion());

		// regression data, encrypted with the licence's key
		SignaturesProblem regression = new SignaturesProblem();
		regression.fromChemFile(resource("molecules.sdf"), "logP");
		File encrypted = dir.resolve("data-enc.jar").toFile();
		new PrecomputedRegressionModel(regression, null, null, null).saveModelEncrypted(encrypted, license.getEncryptionSpec());
		// The first signature must not appear as plain text in any jar entry.
		assertFalse(contains(encrypted, regression.getSignatures().get(0)));
		PrecomputedRegressionModel loadedRegression = (PrecomputedRegressionModel) BNDLoader.loadModel(encrypted.toURI(), license.getEncryptionSpec());
		// Unlabeled data must not come back as the labeled subtype.
		assertFalse(loadedRegression instanceof LabeledPrecomputedModel);
		assertEquals(regression, loadedRegression.getProblem());
		// Loading the same encrypted bundle without its spec must be rejected.
		assertThrows(InvalidKeyException.class, () -> BNDLoader.loadModel(encrypted.toURI(), null));
	}

	@Test
	public void trainedPredictorBundles() throws Exception {
		ACPClassifier acp = ACPClassifier.createAggregated(new LibLinearIcpClassification(), 2, 0.3);
		SignaturesCPClassification classifier = new SignaturesCPClassification(acp);
		classifier.fromChemFile(resource("molecules.smi"), "class", LABELS);
		classifier.train();
		classifier.computePercentiles(resource("molecules.smi"), 10);
		classifier.setModelName("logp classes");
		File file = dir.resolve("classifier.jar").toFile();
		BundleWriter.createTemporary().writePredictorBundle(classifier, file, false, null);

		SignaturesCPClassification loaded = (SignaturesCPClassification) BNDLoader.loadModel(file.toURI(), null);
		assertEquals(LABELS, loaded.getLabels());
		// The percentile computed before saving must survive the round trip unchanged.
		assertEquals(classifier.getHighPercentile(), loaded.getHighPercentile());
		for (String smiles : NEW_MOLS) {
			assertEquals(classifier.predictMondrian(mol(smiles)), loaded.predictMondrian(mol(smiles)));
			assertEquals(classifier.predictSignificantSignature(mol(smiles)).getAtomValues(),
					loaded.predictSignificantSignature(mol(smiles)).getAtomValues());
		}
		// the same bundle marked as a sparse predictor keeps its stored name
		try (FileSystem jar = FileSystems.newFileSystem(file.toPath(), (ClassLoader) null)) {
			// A zip file system lets the JSON entry be rewritten in place; closing it at the end
			// of the try block writes the change back into the jar before the load below.
			Path json = jar.getPath("cpsign.json");
			Files.write(json, new String(Files.readAllBytes(json), StandardCharsets.UTF_8)
					.replace("isTrained", "isSparsePredictor").getBytes(StandardCharsets.UTF_8));
		}
		// After the edit the loader must return a SparseModelPredictor, and the name set with
		// setModelName must still be read from the bundle.
		assertEquals("logp classes", ((SparseModelPredictor) BNDLoader.loadModel(file.toURI(), null)).getModelName());

		ACPRegressionImpl acpRegression = ACPRegressionImpl.createACP(new LibLinearIcpRegression(), 2, 0.3);
		// with this split an error model predicts 0 for a calibration molecule, so an alpha is infinite
		acpRegression.setSeedGenerator(DefaultSeeds.createFixed(1));
		SignaturesCPRegression regression = new SignaturesCPRegression(acpRegression);
		regression.fromChemFile(resource("molecules.sdf"), "logP");
		regression.train();
		EncryptionSpecification spec = license.getEncryptionSpec();
		File encrypted = dir.resolve("regression.jar").toFile();
		BundleWriter.createTemporary().writePredictorBundle(regression, encrypted, true, spec);
		assertFalse(contains(encrypted, regression.getSignatures().get(0)));

		OSGiSaveableModel loadedRegression = BNDLoader.loadModel(encrypted.toURI(), spec);
		for (String smiles : NEW_MOLS) {
			// Intervals are compared exactly at two confidence levels, so the loaded model must
			// reproduce the original down to the last bit.
			for (double confidence : new double[] { 0.8, 0.99 })
				assertEquals(regression.predict(mol(smiles), confidence).getInterval(),
						((SignaturesCPRegression) loadedRegression).predict(mol(smiles), confidence).getInterval());
		}
		// Without the spec, loading the encrypted regression bundle must fail.
		assertThrows(InvalidKeyException.class, () -> BNDLoader.loadModel(encrypted.toURI(), null));
	}

	@Test
	public void tcpPredictorBundleIsTrainedAgainOnLoad() throws Exception {
		SignaturesCPClassification tcp = new SignaturesCPClassification(new LibLinearTCPClassification());
		tcp.fromChemFile(resource("molecules.smi"), "class", LABELS);
		tcp.train();
		File file = dir.resolve("tcp.jar").toFile();
		BundleWriter.createTemporary().writePredictorBundle(tcp, file, false, null);

		// Equal Mondrian predictions after loading show that the loaded transductive model
		// predicts like the original.
		SignaturesCPClassification loaded = (SignaturesCPClassification) BNDLoader.loadModel(file.toURI(), null);
		for (String smiles : NEW_MOLS)
			assertEquals(tcp.predictMondrian(mol(smiles)), loaded.predictMondrian(mol(smiles)));
	}

	@Test
	public void predictorsJoinAndDataSavesToStream() throws Exception {
		SignaturesCPClassification first = new SignaturesCPClassification(ACPClassifier.createAggregated(new LibLinearIcpClassification(), 2, 0.3));
		first.fromChemFile(resource("molecules.smi"), "class", LABELS);
		first.train();
		File file = dir.resolve("first.jar").toFile();
		first.saveModel(file, false);

		SignaturesCPClassification second = new SignaturesCPClassification(ACPClassifier.createAggregated(new LibLinearIcpClassification(), 3, 0.3));
		second.fromChemFile(resource("molecules.smi"), "class", LABELS);
		second.train();
		// Adds the saved first model's members to the second's aggregate.
		second.addModel(file.toURI(), null);
		// The expected count is 2 models from the first classifier plus 3 from the second, giving
		// 5.
		assertEquals(5, ((ACPClassification) second.getModelImpl()).getModels().size());

		// a precomputed data set written to a stream reads back the same
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The loader takes a URI, so the bytes written to the stream are copied into a file before
		// loading.
		new PrecomputedRegressionModel(first.getSignaturesProblem(), null, null, null).saveModel(bytes, true);
		File copy = dir.resolve("copy.jar").toFile();
		Files.write(copy.toPath(), bytes.toByteArray());
		assertEquals(first.getSignaturesProblem(), ((PrecomputedRegressionModel) BNDLoader.loadModel(copy.toURI(), null)).getProblem());
	}

	/** Whether any entry of the jar holds the text in plain */
	static boolean contains(File jar, String text) throws Exception {
		try (JarFile jf = new JarFile(jar)) {
			// anyMatch stops at the first entry that holds the text; it runs inside the try block
			// because the stream must be consumed before the JarFile is closed.
			return jf.stream().anyMatch(e -> {
				try {
					return new String(jf.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8).contains(text);
				} catch (Exception ex) {
					// The predicate cannot throw checked exceptions, so any read failure is
					// rethrown unchecked and fails the test.
					throw new RuntimeException(ex);
				}
			});
		}
	}
}

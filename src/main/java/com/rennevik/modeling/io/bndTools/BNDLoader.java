/*
 * Turns a stored model bundle into a live model: loadModel(URI) opens the jar and exposes its
 * entries as a DataSource, and loadModel(DataSource) reads cpsign.json, merges its parameters and
 * resources sections into one map and picks a precomputed, sparse-predictor or trained-predictor
 * branch. The private helpers build the SVM or TCP learners, the ACP/CCP wrappers and the
 * SignaturesProblem from that same map, reading further entries through the DataSource with the
 * optional encryption spec. loadModelAPI sits on top, accepts only sparse predictors and wraps
 * them with the license.
 */
package com.rennevik.modeling.io.bndTools;

import com.rennevik.modeling.ModelProperties;
import com.rennevik.modeling.OSGiSaveableModel;
import com.rennevik.modeling.cheminf.SignaturesCPClassification;
import com.rennevik.modeling.cheminf.SignaturesCPRegression;
import com.rennevik.modeling.cheminf.SignaturesPredictor;
import com.rennevik.modeling.cheminf.SignaturesProblem;
import com.rennevik.modeling.cheminf.signatures.SignaturesGeneratorStandard;
import com.rennevik.modeling.cheminf.signatures.SignaturesGeneratorStereo;
import com.rennevik.modeling.commons.FileUtils2;
import com.rennevik.modeling.commons.ModelVersion;
import com.rennevik.modeling.commons.auth.License;
import com.rennevik.modeling.encryption.EncryptionSpecification;
import com.rennevik.modeling.io.DataSource;
import com.rennevik.modeling.io.IoDefaults;
import com.rennevik.modeling.ml.cp.CPClassificationModel;
import com.rennevik.modeling.ml.cp.acp.ACPClassification;
import com.rennevik.modeling.ml.cp.acp.ACPClassifier;
import com.rennevik.modeling.ml.cp.acp.ACPModel;
import com.rennevik.modeling.ml.cp.acp.ACPRegression;
import com.rennevik.modeling.ml.cp.acp.ACPRegressionImpl;
import com.rennevik.modeling.ml.cp.icp.AbstractICPModel;
import com.rennevik.modeling.ml.cp.icp.ICPRegressionModelBase;
import com.rennevik.modeling.ml.cp.icp.ICPSVMModel;
import com.rennevik.modeling.ml.cp.icp.LibLinearIcpClassification;
import com.rennevik.modeling.ml.cp.icp.LibLinearIcpRegression;
import com.rennevik.modeling.ml.cp.icp.LibSvmClassificationICP;
import com.rennevik.modeling.ml.cp.icp.LibSvmRegressionICP;
import com.rennevik.modeling.ml.cp.tcp.LibLinearTCPClassification;
import com.rennevik.modeling.ml.cp.tcp.TCPSVMModel;
import com.rennevik.modeling.sparsepredictor.LicensedSparsePredictor;
import com.rennevik.modeling.sparsepredictor.SparseModelPredictor;
import com.rennevik.modeling.sparsepredictor.SparsePredictor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.InvalidKeyException;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import org.apache.commons.io.IOUtils;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The bundle loader is responsible for initializing a model from a URI.
 *
 */
public class BNDLoader {

	private static final Logger LOG = LoggerFactory.getLogger(BNDLoader.class);

	/**
	 * Uses the license's encryption spec when it has one so encrypted entries can be read; any
	 * loaded model that is not a SparseModelPredictor is rejected with an
	 * IllegalArgumentException.
	 */
	public static ModelProperties loadModelAPI(URI uri, License license)
			throws IOException, IllegalArgumentException, IllegalAccessException, InvalidKeyException {
		OSGiSaveableModel m;
		if (license.hasEncryptionSpec()) {
			m = loadModel(uri, license.getEncryptionSpec());
		} else {
			m = loadModel(uri, null);
		}
		if (m instanceof SparseModelPredictor) {
			return new LicensedSparsePredictor((SparseModelPredictor) m, license);
		} else {
			throw new IllegalArgumentException(
					"The model only contain " + "precomputed data, a predictor cannot be generated");
		}
	}

	/**
	 * Resolves the URI to a file, loads through a jar-backed DataSource and, when the URI was not
	 * a local file, deletes that file afterwards whether loading succeeded or threw.
	 */
	public static OSGiSaveableModel loadModel(URI uri, EncryptionSpecification encSpec)
			throws IOException, IllegalArgumentException, IllegalAccessException, InvalidKeyException {
		if (!FileUtils2.canRead(uri)) {
			throw new IllegalArgumentException("Could not read model URI: " + uri);
		}

		File jarRef = FileUtils2.getFile(uri);
		// Only files for non-local URIs are deleted; a local model file is left in place.
		boolean temporary = !FileUtils2.isLocalFile(uri);
		OSGiSaveableModel m = null;
		// The DataSource below is only usable inside this block, because try-with-resources closes
		// the jar once loading returns.
		try (JarFile jarFile = new JarFile(jarRef)) {
			m = loadModel(new DataSource() {
				@Override
				public InputStream getInputStream(String resource) throws IOException {
					return jarFile.getInputStream(jarFile.getEntry(resource));
				}

				@Override
				public boolean hasEntry(String resource) {
					// True exactly when the jar holds an entry with that name.
					if (jarFile.getEntry(resource) != null) {
						return true;
					} else {
						return false;
					}
				}
			}, encSpec);
		} catch (Exception e) {
			// The file is removed on failure too, then the original exception is rethrown
			// unchanged.
			if (temporary) {
				jarRef.delete();
			}
			throw e;
		}
		if (temporary) {
			jarRef.delete();
		}
		return m;

	}

	/**
	 * Builds a model from the first true flag among isPrecomputed, isSparsePredictor and
	 * isTrained, checked in that order; a missing flag counts as false, and if none is true an
	 * IllegalArgumentException is thrown.
	 */
	@SuppressWarnings("unchecked")
	public static OSGiSaveableModel loadModel(DataSource ds, EncryptionSpecification encSpec)
			throws IOException, IllegalAccessException, InvalidKeyException {

		// Try to load the props
		Map<String, Object> allModelProperties;
		// Any failure here, such as a missing entry, an unreadable stream, invalid JSON or a root
		// that is not an object, becomes the same IOException; the cause is logged at debug level
		// only, not chained.
		try (InputStream is = ds.getInputStream("cpsign.json")){
			String fileContents = IOUtils.toString(is, IoDefaults.UTF8);
			LOG.debug("cpsign.json: " + fileContents);
			JSONParser parser = new JSONParser();
			allModelProperties = (Map<String, Object>) parser.parse(fileContents);
			LOG.debug("Loaded cpsign.json properties: " + allModelProperties);
		} catch (Exception e) {
			LOG.debug("error loading cpsign.json", e);
			throw new IOException("Could not parse the model properly");
		}

		// Check that the props json is structured correctly
		if (allModelProperties.get("parameters") == null) {
			LOG.debug("Missing PARAMETERS_SECTION in cpsign.json properties file");
			throw new IllegalArgumentException("Model is not properly structured");
		}

		// Check that the props json is structured correctly
		if (allModelProperties.get("resources") == null) {
			LOG.debug("Missing RESOURCES_SECTION in cpsign.json properties file");
			throw new IllegalArgumentException("Model is not properly structured");
		}

		// properties is the parameters object itself, so putAll changes it in place and a
		// resources key replaces a parameters key with the same name.
		Map<String, Object> properties = (Map<String, Object>) allModelProperties.get("parameters");
		// also add resources to properties
		properties.putAll((Map<String, Object>) allModelProperties.get("resources"));

		OSGiSaveableModel m = null;
		if ((properties.get("isPrecomputed") != null)
				&& ((Boolean) properties.get("isPrecomputed"))) {
			// Precomputed bundles carry signatures and sparse data but no trained models; each of
			// the three data files below is optional and is read into its own dataset.
			SignaturesProblem problem = createProblem(ds, properties, encSpec);

			if (properties.containsKey("data.modelAndCalibFile")) {
				problem.getDataset().readRecordsFromStream(
						ds.getInputStream((String) properties.get("data.modelAndCalibFile")), encSpec);
				LOG.debug("Loaded Sparse data file (model and calib)");
			}
			if (properties.containsKey("data.modelExclusiveFile")) {
				problem.getModelingExclusiveDataset().readRecordsFromStream(
						ds.getInputStream((String) properties.get("data.modelExclusiveFile")), encSpec);
				LOG.debug("Loaded Sparse data file (model exclusive)");
			}
			if (properties.containsKey("data.calibrateExclusiveFile")) {
				problem.getCalibrationExclusiveDataset().readRecordsFromStream(
						ds.getInputStream((String) properties.get("data.calibrateExclusiveFile")), encSpec);
				LOG.debug("Loaded Sparse data file (calib exclusive)");
			}

			// load model meta info
			ModelVersion modelVersion = null;
			// An absent, null or empty model.version leaves the version null.
			if (properties.containsKey("model.version")) {
				String s = ((String) properties.get("model.version"));
				if ((s != null) && !s.isEmpty()) {
					modelVersion = ModelVersion.fromString(s);
				}
			}

			// isClassification must be present here, since a null fails on unboxing;
			// classification bundles must also carry their labels list.
			if ((Boolean) properties.get("isClassification")) {
				m = new LabeledPrecomputedModel(problem, (String) properties.get("model.name"),
						modelVersion, (String) properties.get("model.category"),
						(List<String>) properties.get("labels"));
			} else {
				m = new PrecomputedRegressionModel(problem, (String) properties.get("model.name"),
						modelVersion, (String) properties.get("model.category"));
			}
		} else if ((properties.get("isSparsePredictor") != null)
				&& ((Boolean) properties.get("isSparsePredictor"))) {
			SparseModelPredictor sm;
			// modelingType codes handled here: 1 ACP and 3 CCP classification, 2 ACP and 4 CCP
			// regression, 5 TCP classification, 6 TCP regression (rejected); any other value is
			// rejected.
			if (toInt(properties.get("modelingType")) == 5) { // TCP Classification
				TCPSVMModel svmModel = createTcpModel(properties);
				sm = new SparseModelPredictor(SparsePredictor.PredictorType.TCP_CLASSIFICATION, svmModel);
				// TCP keeps no pre-trained models, so the sparse records are read and the model is
				// trained during loading; this read takes no encryption spec.
				sm.loadSparseRecords(ds.getInputStream((String) properties.get("data.modelAndCalibFile")));
				sm.train();
			} else if (toInt(properties.get("modelingType")) == 6) { // TCP Regression
				throw new IllegalArgumentException("TCP regression not supported yet");
			} else if (toInt(properties.get("modelingType")) == 1
					|| toInt(properties.get("modelingType")) == 3) {
				if (toInt(properties.get("modelingType")) == 1) {
					sm = new SparseModelPredictor(SparsePredictor.PredictorType.ACP_CLASSIFICATION,
							createClassification(ds, properties, encSpec));
				} else if (toInt(properties.get("modelingType")) == 3) {
					sm = new SparseModelPredictor(SparsePredictor.PredictorType.CCP_CLASSIFICATION,
							createClassification(ds, properties, encSpec));
				} else {
					throw new RuntimeException("could not load the sparse predictor");
				}
				// ACP and CCP models arrive already trained from the bundle, so the predictor is
				// only marked as loaded rather than trained.
				sm.setLoaded(true);
			} else if (toInt(properties.get("modelingType")) == 2
					|| toInt(properties.get("modelingType")) == 4) {
				if (toInt(properties.get("modelingType")) == 2) {
					sm = new SparseModelPredictor(SparsePredictor.PredictorType.ACP_REGRESSION,
							createRegression(ds, properties, encSpec));
				} else if (toInt(properties.get("modelingType")) == 4) {
					sm = new SparseModelPredictor(SparsePredictor.PredictorType.CCP_REGRESSION,
							createRegression(ds, properties, encSpec));
				} else {
					throw new RuntimeException("could not load the sparse predictor");
				}
				sm.setLoaded(true);
			} else {
				throw new IllegalArgumentException("Could not parse a valid Sparse Model");
			}
			// Every sparse predictor gets its stored name, version and category here.
			if (properties.containsKey("model.name")) {
				sm.setModelName((String) properties.get("model.name"));
			}
			if (properties.containsKey("model.version")) {
				String s = ((String) properties.get("model.version"));
				if ((s != null) && !s.isEmpty()) {
					sm.setModelVersion(ModelVersion.fromString(s));
				}
			}
			if (properties.containsKey("model.category")) {
				sm.setModelCategory((String) properties.get("model.category"));
			}
			m = sm;
		} else if ((properties.get("isTrained") != null)
				&& ((Boolean) properties.get("isTrained"))) {
			SignaturesPredictor predictor;
			// A missing modelingType gets an explicit error here; the value is then compared as a
			// Long, the type json-simple gives integral numbers.
			if (properties.get("modelingType") == null) {
				throw new IllegalArgumentException(
						"No modelingType property set in the json config");
			}
			SignaturesProblem problem = createProblem(ds, properties, encSpec);

			if (((Long) properties.get("modelingType")) == 6) {
				throw new IllegalArgumentException("Cannot load TCP Regression models (not implemented yet)");
			} else if (((Long) properties.get("modelingType")) == 5) {
				// TCP classification trains at load time: labels are set, the records are read
				// into the problem's dataset with the encryption spec, and train runs after the
				// problem is attached.
				TCPSVMModel svmModel = createTcpModel(properties);
				predictor = new SignaturesCPClassification((CPClassificationModel) svmModel);
				((SignaturesCPClassification) predictor).setLabels((List<String>) properties.get("labels"));
				problem.getDataset().readRecordsFromStream(ds.getInputStream((String) properties.get("data.modelAndCalibFile")),
						encSpec);
				LOG.debug("Loaded Sparse data file");
				predictor.setProblem(problem);
				predictor.train();
			} else if (((Long) properties.get("modelingType")) == 1
					|| ((Long) properties.get("modelingType")) == 3) {
				predictor = new SignaturesCPClassification(createClassification(ds, properties, encSpec));
				((SignaturesCPClassification) predictor).setLabels((List<String>) properties.get("labels"));
			} else if (((Long) properties.get("modelingType")) == 2
					|| ((Long) properties.get("modelingType")) == 4) {
				predictor = new SignaturesCPRegression(createRegression(ds, properties, encSpec));
			} else {
				throw new IllegalArgumentException("Model did not have a valid cp type parameter 'modelingType'");
			}
			// Every trained predictor gets the problem so its signatures are available; for TCP
			// this attaches the same problem a second time.
			predictor.setProblem(problem);
			// Percentiles are optional but must be stored as JSON decimals such as 0.9; an
			// integral value like 1 parses as Long and fails the Double cast.
			if (properties.get("highPercentile") != null) {
				predictor.setHighPercentile((Double) properties.get("highPercentile"));
			}
			if (properties.get("lowPercentile") != null) {
				predictor.setLowPercentile((Double) properties.get("lowPercentile"));
			}
			if (properties.containsKey("model.name")) {
				predictor.setModelName((String) properties.get("model.name"));
			}
			if (properties.containsKey("model.version")) {
				String s = ((String) properties.get("model.version"));
				if ((s != null) && !s.isEmpty()) {
					predictor.setModelVersion(ModelVersion.fromString(s));
				}
			}
			if (properties.containsKey("model.category")) {
				predictor.setModelCategory((String) properties.get("model.category"));
			}
			m = predictor;
		} else {
			throw new IllegalArgumentException(
					"Model could not be recognized as either trained, precomputed or " + "sparse predictor");
		}
		return m;
	}

	/**
	 * Wraps the learner as ACP when modelingType is 2 and as CCP otherwise (4 reaches here), then
	 * loads nrModels trained models from data.modelAndCalibFile, or from models.trained.location
	 * when the first key is absent.
	 */
	private static ACPRegression createRegression(DataSource ds, Map<String, Object> properties,
			EncryptionSpecification encSpec)
			throws InvalidKeyException, IllegalAccessException, IllegalArgumentException, IOException {
		ICPRegressionModelBase svmModel = (ICPRegressionModelBase) createSvmModel(properties);

		// Load for prediction
		ACPRegression cm = new ACPRegressionImpl(svmModel);
		cm.setStrategy(toInt(properties.get("modelingType")) == 2
				? ACPModel.ACP_STRATEGY.ACP
				: ACPModel.ACP_STRATEGY.CCP);
		if (properties.containsKey("data.modelAndCalibFile")) {
			cm.loadModel(ds, toInt(properties.get("nrModels")),
					(String) properties.get("data.modelAndCalibFile"), encSpec);
		} else if (properties.containsKey("models.trained.location")) {
			cm.loadModel(ds, toInt(properties.get("nrModels")),
					(String) properties.get("models.trained.location"), encSpec);
		} else {
			throw new IllegalArgumentException("Could not locate trained models in jarfile");
		}

		// num.observations is optional and only set when present.
		if (properties.containsKey("num.observations")) {
			cm.setNumObservations(toInt(properties.get("num.observations")));
		}
		return cm;
	}

	/**
	 * Same steps as createRegression for classification: modelingType 1 gives ACP, 3 gives CCP.
	 */
	private static ACPClassification createClassification(DataSource ds, Map<String, Object> properties,
			EncryptionSpecification encSpec)
			throws InvalidKeyException, IllegalAccessException, IllegalArgumentException, IOException {
		AbstractICPModel svmModel = (AbstractICPModel) createSvmModel(properties);

		// Load for prediction
		ACPClassification cm = new ACPClassifier(svmModel);
		cm.setStrategy(toInt(properties.get("modelingType")) == 1
				? ACPModel.ACP_STRATEGY.ACP
				: ACPModel.ACP_STRATEGY.CCP);
		if (properties.containsKey("data.modelAndCalibFile")) {
			cm.loadModel(ds, toInt(properties.get("nrModels")),
					(String) properties.get("data.modelAndCalibFile"), encSpec);
		} else if (properties.containsKey("models.trained.location")) {
			cm.loadModel(ds, toInt(properties.get("nrModels")),
					(String) properties.get("models.trained.location"), encSpec);
		} else {
			throw new IllegalArgumentException("Could not locate trained models in jarfile");
		}

		if (properties.containsKey("num.observations")) {
			cm.setNumObservations(toInt(properties.get("num.observations")));
		}
		return cm;
	}

	/**
	 * Narrows a json-simple Long to int by a plain cast: 5L gives 5, while values outside the int
	 * range keep only their low 32 bits; null or a Double value throws.
	 */
	private static int toInt(Object o) {
		long l = ((Long) o).longValue();
		int i = (int) l;
		return i;
	}

	/**
	 * Picks one of four learners from isClassification and impl, e.g. true with "libsvm" gives
	 * LibSvmClassificationICP; both keys are required and impl must be exactly "liblinear" or
	 * "libsvm".
	 */
	private static ICPSVMModel createSvmModel(Map<String, Object> properties) {
		ICPSVMModel svmModel;
		if (((Boolean) properties.get("isClassification"))
				&& properties.get("impl").equals("liblinear")) {
			svmModel = new LibLinearIcpClassification();
		} else if (((Boolean) properties.get("isClassification"))
				&& properties.get("impl").equals("libsvm")) {
			svmModel = new LibSvmClassificationICP();
		} else if (!((Boolean) properties.get("isClassification"))
				&& properties.get("impl").equals("liblinear")) {
			svmModel = new LibLinearIcpRegression();
		} else if (!((Boolean) properties.get("isClassification"))
				&& properties.get("impl").equals("libsvm")) {
			svmModel = new LibSvmRegressionICP();
		} else {
			throw new IllegalArgumentException(
					"The model parameters has faulty parameter 'impl': "
							+ properties.get("impl"));
		}
		// The SVM parameters are read as Double and passed on even when absent, as null.
		Double c = (Double) properties.get("SVM_C");
		Double p = (Double) properties.get("SVM_P");
		Double epsilon = (Double) properties.get("SVM_EPSILON");
		Double stepsize = (Double) properties.get("SVM_STEPSIZE");
		svmModel.setC(c);
		svmModel.setP(p);
		svmModel.setEpsilon(epsilon);
		svmModel.setStepsize(stepsize);
		// SVM_GAMMA is read and set only for the libsvm learners.
		if (svmModel instanceof LibSvmClassificationICP || svmModel instanceof LibSvmRegressionICP) {
			Double gamma = (Double) properties.get("SVM_GAMMA");
			svmModel.setGamma(gamma);
		}
		return svmModel;
	}

	/**
	 * TCP accepts only liblinear classification and rejects anything else before reading
	 * parameters; unlike createSvmModel, no gamma is set.
	 */
	private static TCPSVMModel createTcpModel(Map<String, Object> properties) {
		TCPSVMModel svmModel;
		if (((Boolean) properties.get("isClassification"))
				&& properties.get("impl").equals("liblinear")) {
			svmModel = new LibLinearTCPClassification();
		} else {
			throw new IllegalArgumentException("TCP model was not of liblinear type");
		}

		Double c = (Double) properties.get("SVM_C");
		Double p = (Double) properties.get("SVM_P");
		Double epsilon = (Double) properties.get("SVM_EPSILON");
		Double stepsize = (Double) properties.get("SVM_STEPSIZE");
		svmModel.setC(c);
		svmModel.setP(p);
		svmModel.setEpsilon(epsilon);
		svmModel.setStepsize(stepsize);
		return svmModel;
	}

	/**
	 * Both height keys are required integers, and the file named by signaturesfile is read with
	 * the encryption spec right after construction; callers read data records only after this
	 * returns.
	 */
	private static SignaturesProblem createProblem(DataSource ds, Map<String, Object> properties,
			EncryptionSpecification encSpec) throws InvalidKeyException, IOException {
		// retrieve params necessary for initialization before we can load signatures records.
		int minHeight = toInt(properties.get("signatures.min.height"));
		int maxHeight = toInt(properties.get("signatures.max.height"));
		SignaturesProblem problem = new SignaturesProblem(minHeight, maxHeight);
		problem.readSignatures(ds.getInputStream((String) properties.get("signaturesfile")),
				encSpec);
		LOG.debug("Loaded Signatures file");

		//set the signatures generator (if set in properties)
		if(properties.containsKey("signatures.generator.name")){
			String generatorName = ((String)properties.get("signatures.generator.name"));
			// The stored name is lowercased and matched against each generator's getName(); an
			// unknown name leaves the problem's generator unchanged and only logs a warning.
			if(generatorName.toLowerCase().equals(new SignaturesGeneratorStandard().getName())) {
				problem.setSignaturesGenerator(new SignaturesGeneratorStandard());
			}else if(generatorName.toLowerCase().equals(new SignaturesGeneratorStereo().getName())) {
				problem.setSignaturesGenerator(new SignaturesGeneratorStereo());
			}else {
				LOG.debug("properties included an explicit signatures-generator of name="
						+ generatorName + " which BDNLoader does not support (bug in code or different one set by API user)");
				LOG.warn("BND bundle contained a signatures-generator of unknown name="
						+ generatorName + ", make sure you set the generator before trying to predict new molecules");
			}
		}
		return problem;
	}
}

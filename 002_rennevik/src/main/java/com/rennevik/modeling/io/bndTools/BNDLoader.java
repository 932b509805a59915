/*
 * Loads a saved model bundle from a jar and rebuilds the matching in-memory model from its
 * cpsign.json config. The URI overload makes the jar available as a local file, wraps it as a
 * DataSource and hands it to the DataSource overload. That overload parses the JSON, merges the
 * resources section into the parameters section, and picks a precomputed, sparse-predictor or
 * trained ACP/TCP branch. The helpers then read the entries named in the config, such as the model
 * file and the signatures file, through the same DataSource, decrypting them with the given spec.
 * Numeric config values are expected as Long, which is how the JSON parser returns integers.
 */
package com.rennevik.modeling.io.bndTools;

import com.rennevik.modeling.DataSource;
import com.rennevik.modeling.ISaveableModel;
import com.rennevik.modeling.acp.ACPClassification;
import com.rennevik.modeling.acp.ACPRegression;
import com.rennevik.modeling.acp.IACPClassification;
import com.rennevik.modeling.acp.IACPModel;
import com.rennevik.modeling.acp.IACPRegression;
import com.rennevik.modeling.cheminf.SignaturesACP;
import com.rennevik.modeling.cheminf.SignaturesACPClassification;
import com.rennevik.modeling.cheminf.SignaturesACPRegression;
import com.rennevik.modeling.cheminf.SignaturesProblem;
import com.rennevik.modeling.cheminf.SignaturesTCPClassification;
import com.rennevik.modeling.cheminf.TCPModelBase;
import com.rennevik.modeling.encryption.IEncryptionSpec;
import com.rennevik.modeling.icp.AbstractIcpModel;
import com.rennevik.modeling.icp.AbstractIcpRegressor;
import com.rennevik.modeling.icp.IICPSVMModel;
import com.rennevik.modeling.icp.LibSvmIcpClassifier;
import com.rennevik.modeling.icp.LibSvmIcpRegressor;
import com.rennevik.modeling.sparsepredictor.BaseSparsePredictor;
import com.rennevik.modeling.sparsepredictor.PredictorType;
import com.rennevik.modeling.tcp.TCPSVMModel;
import com.rennevik.modeling.utils.UriUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BNDLoader {

	private static final Logger logger = LoggerFactory.getLogger(BNDLoader.class);
	
	/**
	 * Detects model type and delegates to proper resource loader
	 * 
	 */
	public static ISaveableModel loadModel(URI uri, IEncryptionSpec enc) throws IOException, IllegalAccessException {
		// Fails before any copying if the URI cannot be read.
		if(!UriUtils.canReadFromURI(uri))
			throw new IllegalArgumentException("Could not read model URI: " + uri);

		boolean usingTmp = false;
		// A local file URI is opened in place. Any other URI yields null and is downloaded to a
		// temporary jar first.
		File f = UriUtils.getIfLocalFile(uri);
		if(f == null) {
			f = File.createTempFile("tmpJarFile", ".jar");
			// deleteOnExit is only a fallback; the explicit deletes below remove the copy as soon
			// as loading ends.
			f.deleteOnExit();
			org.apache.commons.io.FileUtils.copyURLToFile(uri.toURL(), f);
			usingTmp = true;
			logger.debug("copied non-local model to local file");
		}
		
		ISaveableModel model;
		// The jar stays open only during the nested load, so every stream the DataSource hands out
		// must be consumed before this block exits.
		try(final JarFile jarFile = new JarFile(f)) {
			DataSource loader = new DataSource() {
				
				@Override
				public InputStream getInputStream(String filename) throws IOException {
					// Entry names are resolved against the jar's root, so a name with no matching
					// entry gives a null entry here.
					return jarFile.getInputStream(jarFile.getEntry(filename));
				}
				
				
			};
			model = loadModel(loader, enc);
		} catch(Exception e) {
			// The temporary copy is removed before the exception is rethrown, just as the success
			// path removes it before returning.
			if(usingTmp) {
				f.delete();
			}
			throw e;
		}
		if(usingTmp) {
			f.delete();
		}
		return model;
	}
	
	/**
	 * Detects model type and delegates to proper resource loader
	 * 
	 * @param loader A loader for the resources to extract
	 */
	public static ISaveableModel loadModel(DataSource loader, IEncryptionSpec enc) throws IOException, IllegalAccessException {
		Map<String, Object> params;
		// cpsign.json is the fixed entry that describes the whole bundle and names every other
		// entry to read.
		InputStream config = loader.getInputStream("cpsign.json");
		try {
			 JSONParser parser = new JSONParser();
			 // Any parse error is reported as the IOException below, including a top-level JSON
			 // value that is not an object and so fails the Map cast.
			 params = (Map<String, Object>) parser.parse(new InputStreamReader(config));
		} catch (Exception e) {
			throw new IOException("Could not parse the model properly");
		}
		
		// Both the parameters section and the resources section are required; a config missing
		// either one is rejected before any model is built.
		if(params.get("parameters") == null) {
			logger.debug("Missing PARAMETERS_SECTION in cpsign.json properties file");
			throw new IllegalArgumentException("Model is not properly structured");
		}
		
		if(params.get("resources") == null) {
			logger.debug("Missing RESOURCES_SECTION in cpsign.json properties file");
			throw new IllegalArgumentException("Model is not properly structured");
		}
		
		Map<String, Object> parameters = ((Map<String,Object>)params.get("parameters"));
		// Resource entries are merged into the parameters map so that later lookups use one map. A
		// key present in both sections takes the value from resources.
		parameters.putAll(((Map<String,Object>)params.get("resources")));
	
		// The flags are tested in order: isPrecomputed wins over isSparsePredictor, which wins
		// over isTrained. A missing flag counts as false.
		if(parameters.get("isPrecomputed")!=null && ((Boolean)parameters.get("isPrecomputed"))) {
			SignaturesProblem cd = new SignaturesProblem();
			// The data and the signatures come from the entries named by modelfile and
			// signaturesfile, each decrypted with enc.
			cd.readDataFromStream(loader.getInputStream((String)parameters.get("modelfile")), enc);
			logger.debug("Loaded Sparse data file");
			cd.readSignatures(loader.getInputStream((String)parameters.get("signaturesfile")), enc);
			
			logger.debug("Loaded Signatures file");
			cd.setStartHeight(toInt(parameters.get("signatures.min.height")));
			cd.setEndHeight(toInt(parameters.get("signatures.max.height")));
			// isClassification must be present here, because the cast Boolean is unboxed.
			if((Boolean)parameters.get("isClassification")) {
				return new PrecomputedClassificationModel(cd,(String)parameters.get("model.id"), (String)parameters.get("model.name"), (String)parameters.get("model.version"), (List<String>)parameters.get("labels"));
			} else {
				return new PrecomputedModel(cd,(String)parameters.get("model.id"), (String)parameters.get("model.name"), (String)parameters.get("model.version"));
			}
		} else if(parameters.get("isSparsePredictor") !=null && ((Boolean)parameters.get("isSparsePredictor"))) {
			BaseSparsePredictor b;
			// modelingType codes, as mapped below: 1 and 3 are ACP and CCP classification, 2 and 4
			// are ACP and CCP regression, 5 is TCP classification, and 6 is TCP regression, which
			// is rejected.
			if(toInt(parameters.get("modelingType")) == 5) {
				// We have a tcp model
				b = new BaseSparsePredictor(PredictorType.Kind.TCP_CLASSIFICATION, createTcpModel(parameters));
				// The TCP sparse predictor reads its records from modelfile without the encryption
				// spec.
				b.loadSparseRecords(loader.getInputStream((String)parameters.get("modelfile")));
			} else if(toInt(parameters.get("modelingType")) == 6) {
				throw new IllegalArgumentException("TCP regression not supported yet");
			} else if (toInt(parameters.get("modelingType")) == 1 || toInt(parameters.get("modelingType")) == 3){
				AbstractIcpModel icp = (AbstractIcpModel) createIcpSvmModel(parameters);
				ACPClassification acp = new ACPClassification(icp);
				// The ACP wrapper loads its stored sub-models using the model count and the
				// modelfile name from the config.
				acp.loadModel(loader, toInt(parameters.get("nrModels")), (String)parameters.get("modelfile"), enc);
				if(toInt(parameters.get("modelingType")) == 1) {
					b = new BaseSparsePredictor(PredictorType.Kind.ACP_CLASSIFICATION, acp);
				} else if(toInt(parameters.get("modelingType")) == 3) {
					b = new BaseSparsePredictor(PredictorType.Kind.CCP_CLASSIFICATION, acp);
				} else {
					throw new RuntimeException("could not load the sparse predictor");
				}
				// ACP and CCP predictors are flagged as loaded once their sub-models have been
				// read.
				b.setLoaded(true);
			} else if(toInt(parameters.get("modelingType")) == 2 || toInt(parameters.get("modelingType")) == 4) {
				AbstractIcpRegressor icp = (AbstractIcpRegressor) createIcpSvmModel(parameters);
				ACPRegression acp = new ACPRegression(icp);
				acp.loadModel(loader, toInt(parameters.get("nrModels")), (String)parameters.get("modelfile"), enc);
				if(toInt(parameters.get("modelingType")) == 2) {
					b = new BaseSparsePredictor(PredictorType.Kind.ACP_REGRESSION, acp);
				} else if(toInt(parameters.get("modelingType")) == 4) {
					b = new BaseSparsePredictor(PredictorType.Kind.CCP_REGRESSION, acp);
				} else {
					throw new RuntimeException("could not load the sparse predictor");
				}
				b.setLoaded(true);
			} else {
				throw new IllegalArgumentException("Could not parse a valid Sparse Model");
			}
			return b;
			
		} else { 
			if (parameters.get("isTrained") != null && ((Boolean) parameters.get("isTrained"))) { 

				// Checked explicitly because toInt would fail with a NullPointerException on a
				// missing value.
				if (parameters.get("modelingType") == null) {
					throw new IllegalArgumentException("No modelingType property set in the json config");
				}
				if ((toInt(parameters.get("modelingType")) == 5)
						|| (toInt(parameters.get("modelingType")) == 6)) {
					return loadTcpModel(loader, parameters, enc);
				} else {
					return loadAcpModel(loader, parameters, enc);
				}
			}			
		}
		
		// Reached when none of the three flags is true, including a config whose isTrained is
		// missing or false.
		throw new IllegalArgumentException("Model could not be recognized as either trained, precomputed or sparse predictor");
		
	}
	
	/**
	 * Builds a signatures ACP model in three stages. First modelingType selects classification (1
	 * for ACP, 3 for CCP) or regression (2 for ACP, 4 for CCP). Next createIcpSvmModel supplies
	 * the ICP template and the ACP wrapper loads the stored sub-models. Finally the optional
	 * metadata and the signatures file are applied.
	 */
	private static SignaturesACP loadAcpModel(DataSource loader, Map<String, Object> parameters,
			IEncryptionSpec enc) throws IllegalAccessException, IllegalArgumentException, IOException {

		SignaturesACP iacp;
		// modelingType is compared as a Long. For example, 3 selects classification here, and the
		// next step sets the CCP strategy.
		if(((Long)parameters.get("modelingType")) == 1 || ((Long)parameters.get("modelingType")) == 3) {
			AbstractIcpModel icp = (AbstractIcpModel) createIcpSvmModel(parameters);
			IACPClassification acp = new ACPClassification(icp);
			acp.setStrategy(toInt(parameters.get("modelingType"))==1?IACPModel.ACP_STRATEGY.ACP:IACPModel.ACP_STRATEGY.CCP);
			acp.loadModel(loader, toInt(parameters.get("nrModels")), (String)parameters.get("modelfile"),enc);
			// num.observations is optional and is left unset when absent.
			if(parameters.containsKey("num.observations")) {
				acp.setNumObservations(toInt(parameters.get("num.observations")));
			}
			// Both signature height keys are required, because toInt fails on a missing value.
			iacp = new SignaturesACPClassification(acp,toInt(parameters.get("signatures.min.height")),toInt(parameters.get("signatures.max.height")));
			((SignaturesACPClassification)iacp).setLabels((List<String>)parameters.get("labels"));
			
		} else if (((Long)parameters.get("modelingType")) == 2 || ((Long)parameters.get("modelingType")) == 4) {
			AbstractIcpRegressor icp =  (AbstractIcpRegressor) createIcpSvmModel(parameters);
			IACPRegression acp = new ACPRegression(icp);
			acp.setStrategy(toInt(parameters.get("modelingType"))==2?IACPModel.ACP_STRATEGY.ACP:IACPModel.ACP_STRATEGY.CCP);
			acp.loadModel(loader, toInt(parameters.get("nrModels")), (String)parameters.get("modelfile"),enc);
			if(parameters.containsKey("num.observations")) {
				acp.setNumObservations(toInt(parameters.get("num.observations")));
			}
			iacp = new SignaturesACPRegression(acp,toInt(parameters.get("signatures.min.height")),toInt(parameters.get("signatures.max.height")));
		} else {
			throw new IllegalArgumentException("Model did not have a valid parameter 'modelingType'");
		}
	
		
		
		// The percentiles are optional; when present they must be stored with a decimal point so
		// that they parse as Double.
		if(parameters.get("highPercentile")!=null) {
			((SignaturesACP)iacp).setHighPercentile((Double)parameters.get("highPercentile"));
		}
		if(parameters.get("lowPercentile")!=null) {
			((SignaturesACP)iacp).setLowPercentile((Double)parameters.get("lowPercentile"));
		}
		if(parameters.containsKey("model.id")) {
			iacp.setModelID((String)parameters.get("model.id"));
		}
		if(parameters.containsKey("model.name")) {
			((SignaturesACP)iacp).setModelName((String)parameters.get("model.name"));
		}
		if(parameters.containsKey("model.version")) {
			((SignaturesACP)iacp).setModelVersion((String)parameters.get("model.version"));
		}

		
		// Signatures are loaded last. Any failure, including a missing signaturesfile key, is
		// reported as an IllegalArgumentException.
		try {
			((SignaturesACP)iacp).loadSignatures(loader.getInputStream((String)parameters.get("signaturesfile")), enc);
		} catch (Exception e) {
			throw new IllegalArgumentException("Could not load signatures file from the model");
		}
		
		return iacp;
	}
	
	
	/**
	 * Supports only modelingType 5, TCP classification. The TCP template gets its labels, and a
	 * SignaturesProblem built with the configured height range is filled from modelfile and
	 * signaturesfile and then attached to the model.
	 */
	private static TCPModelBase loadTcpModel(DataSource loader, Map<String, Object> parameters, IEncryptionSpec enc) throws IllegalAccessException, IllegalArgumentException, IOException {
		if(((Long)parameters.get("modelingType")) == 6) {
			throw new IllegalArgumentException("Cannot load TCP Regression models (not implemented yet)");
		} else if(((Long)parameters.get("modelingType")) == 5) {
			TCPSVMModel tcp = createTcpModel(parameters);
			TCPModelBase itcp;
			itcp = new SignaturesTCPClassification(tcp);
			((SignaturesTCPClassification)itcp).setLabels((List<String>)parameters.get("labels"));

			SignaturesProblem cd = new SignaturesProblem(toInt(parameters.get("signatures.min.height")),toInt(parameters.get("signatures.max.height")));
			cd.readDataFromStream(loader.getInputStream((String)parameters.get("modelfile")), enc);
			logger.debug("Loaded Sparse data file");
			cd.readSignatures(loader.getInputStream((String)parameters.get("signaturesfile")), enc);
			logger.debug("Loaded Signatures file");
			// The problem is attached before the metadata and signatures are applied to the model.
			itcp.setProblem(cd);
			if(parameters.containsKey("model.id")) {
				itcp.setModelID((String)parameters.get("model.id"));
			}
			if(parameters.containsKey("model.name")) {
				itcp.setModelName((String)parameters.get("model.name"));
			}
			if(parameters.containsKey("model.version")) {
				itcp.setModelVersion((String)parameters.get("model.version"));
			}
		
			try {
				// The signatures entry is opened again here, giving a fresh stream separate from
				// the one read into the problem above.
				itcp.loadSignatures(loader.getInputStream((String)parameters.get("signaturesfile")), enc);

			} catch (Exception e) {
				throw new IllegalArgumentException("Could not load signatures file from the model");
			}
			
			return itcp;
		
		} else {
			throw new IllegalArgumentException("Model did not have a valid parameter 'modelingType'");
		}
	}

	/**
	 * Picks one of four ICP implementations from the isClassification and impl values (liblinear
	 * or libsvm) and copies the SVM hyperparameters onto it. Both keys must be present, and each
	 * SVM_ value must be stored as a decimal so that it parses as Double.
	 */
	private static IICPSVMModel createIcpSvmModel(Map<String,Object> parameters) {
		IICPSVMModel icpModel;
		if((Boolean)parameters.get("isClassification") && parameters.get("impl").equals("liblinear")) {
			icpModel = new com.rennevik.modeling.icp.LibLinearClassificationModel();
		} else if((Boolean)parameters.get("isClassification") && parameters.get("impl").equals("libsvm")) {
			icpModel = new LibSvmIcpClassifier();
		} else if(!(Boolean)parameters.get("isClassification") && parameters.get("impl").equals("liblinear")) {
			icpModel = new com.rennevik.modeling.icp.LibLinearRegressionModel();
		} else if(!(Boolean)parameters.get("isClassification") && parameters.get("impl").equals("libsvm")) {
			icpModel = new LibSvmIcpRegressor();
		} else {
			throw new IllegalArgumentException("The model parameters has faulty parameter 'impl': " + parameters.get("impl"));
		}
		
		icpModel.setC((Double)parameters.get("SVM_C"));
		icpModel.setP((Double)parameters.get("SVM_P"));
		icpModel.setEpsilon((Double)parameters.get("SVM_EPSILON"));
		icpModel.setStepsize((Double)parameters.get("SVM_STEPSIZE"));
		// Only the libsvm implementations receive a gamma value.
		if((icpModel instanceof LibSvmIcpClassifier) || (icpModel instanceof LibSvmIcpRegressor)) {
			icpModel.setGamma((Double)parameters.get("SVM_GAMMA"));
		}

		return icpModel;
	}
	
	/**
	 * Accepts only liblinear classification. Unlike the ICP path, no gamma is set.
	 */
	private static TCPSVMModel createTcpModel(Map<String,Object> parameters) {
		
		TCPSVMModel tcpModel;
		if((Boolean)parameters.get("isClassification") && parameters.get("impl").equals("liblinear")) {
			tcpModel = new com.rennevik.modeling.tcp.TCPLibLinearModel();
			tcpModel.setC((Double)parameters.get("SVM_C"));
			tcpModel.setP((Double)parameters.get("SVM_P"));
			tcpModel.setEpsilon((Double)parameters.get("SVM_EPSILON"));
			tcpModel.setStepsize((Double)parameters.get("SVM_STEPSIZE"));
		} else {
			throw new IllegalArgumentException("TCP model was not of liblinear type");
		}
		
		return tcpModel;
	}
	
	/**
	 * Narrows a Long config value to int. A null value fails with a NullPointerException, and a
	 * value that is not a Long fails with a ClassCastException.
	 */
	private static int toInt(Object o) {
		Long l = (Long)o;
		return l.intValue();
	}
}

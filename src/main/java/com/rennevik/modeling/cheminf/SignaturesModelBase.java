/*
 * Abstract base for chemistry regression models that holds one SignaturesProblem (training data
 * plus the global signature list) and the model id, name and version strings. Loaders fill or
 * extend that problem from several sources: molecule iterators, chemical files, precomputed data
 * and signature streams, and saved model bundles. Writers send its data or signatures to streams,
 * either plain or encrypted. Merging goes through join. The public ISaveableModel overload always
 * throws, so subclasses override it and route supported types to the protected overloads. Those
 * overloads either adopt a precomputed model's problem and identity, when this model has no
 * signatures, or shallow-join the other problem into this one.
 */
package com.rennevik.modeling.cheminf;

import com.rennevik.modeling.ChemRegressionModel;
import com.rennevik.modeling.DataSource;
import com.rennevik.modeling.ICPDataset;
import com.rennevik.modeling.ISaveableModel;
import com.rennevik.modeling.SignificantSignature;
import com.rennevik.modeling.data.ISparseFeature;
import com.rennevik.modeling.data.Problem;
import com.rennevik.modeling.encryption.IEncryptionSpec;
import com.rennevik.modeling.io.bndTools.BNDLoader;
import com.rennevik.modeling.io.bndTools.PrecomputedModel;
import com.rennevik.modeling.util.access.AccessGuard;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.javatuples.Pair;
import org.json.simple.JSONObject;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public  abstract class SignaturesModelBase implements   ISaveableModel,ChemRegressionModel
{
	
	/**
	 * Starts as an empty problem; setProblem(SignaturesProblem) can replace it with any instance,
	 * including null, which is why join(PrecomputedModel) tests for null.
	 */
	private SignaturesProblem problem = new SignaturesProblem();
	private static final Logger logger = LoggerFactory.getLogger(SignaturesModelBase.class);
	protected String modelID = null, modelName=null, modelVersion = null;
	
	
	
	public String getModelID() {
		return modelID;
	}
	public void setModelID(String modelID) {
		this.modelID = modelID;
	}
	public String getModelName() {
		return modelName;
	}
	public void setModelName(String modelName) {
		this.modelName = modelName;
	}
	public String getModelVersion() {
		return modelVersion;
	}
	public void setModelVersion(String modelVersion) {
		this.modelVersion = modelVersion;
	}
	
	/**
	 * getProblem and getSignaturesProblem return the same field reference after the public access
	 * check; getProbInternal uses the internal check instead and is what subclasses call.
	 */
	public Problem getProblem() throws IllegalAccessException {
        AccessGuard.checkAccess();
        return problem;
    }
    
    protected SignaturesProblem getProbInternal() throws IllegalAccessException {
    	AccessGuard.checkInternalAccess();
    	return problem;
    }
    
    public SignaturesProblem getSignaturesProblem() throws IllegalAccessException {
    	AccessGuard.checkAccess();
    	return problem;
    }
	
    public void setProblem(SignaturesProblem prob) {
    	problem = prob;
	}
    
    /**
     * Keeps the current SignaturesProblem instance and hands prob to it, instead of replacing the
     * field as the other overload does.
     */
    public void setProblem(Problem prob) throws IllegalArgumentException, IllegalAccessException {
    	problem.setProblem(prob);
	}
	
	
	public List<String> getSignatures() throws IllegalAccessException {
		AccessGuard.checkAccess();
        return problem.getSignatures();
    }
	
	
    public void setSignatures(List<String> signatures) throws IllegalAccessException
    {
        problem.setSignatures(signatures);
    }
    
    public abstract SignificantSignature predictSignificantSignature(IAtomContainer m)throws CDKException, IllegalAccessException;
  
    public void fromMolsIterator(Iterator<Pair<IAtomContainer,Double>> molecules) throws IllegalArgumentException, IllegalAccessException {
    	AccessGuard.checkAccess();
    	problem.fromMolsIterator(molecules);
    }
    
    /**
     * Passes no class labels; SignaturesTCPClassification overrides this form to throw, so
     * classification data must come through the three-argument form.
     */
    public void fromChemFile(URI uri, String fileFormat) throws IllegalArgumentException, IOException, IllegalAccessException {
    	problem.fromChemFile(uri, fileFormat, null);
    }
    
    public void fromChemFile(URI uri, String fileFormat, List<String> classLabels) throws IllegalArgumentException, IOException, IllegalAccessException {
    	problem.fromChemFile(uri, fileFormat, classLabels);
    }
    
    public void fromPrecomputed(InputStream datain, InputStream sign)throws IOException, IllegalAccessException
    {
        fromPrecomputed(datain, sign, null);
    }

    /**
     * The problem is cleared first so the data and signatures replace what was loaded rather than
     * add to it; data is read before signatures.
     */
    public void fromPrecomputed(InputStream datain, InputStream sign, IEncryptionSpec spec)throws IOException, IllegalAccessException
    {
        try {
			problem.clear();
			problem.readDataFromStream(datain, spec);
			problem.readSignatures(sign, spec);
		} catch (IOException e) {
			throw new IllegalAccessException("Faulty encryption key for decrypting data");
		}
    }
    
    public void loadSignatures(InputStream signaturesin, IEncryptionSpec spec)throws IOException, IllegalAccessException
    {
        problem.readSignatures(signaturesin, spec);
    }
    
    public void writeDataset(OutputStream out, boolean compress) throws IOException, IllegalAccessException
    {
        problem.writeProblemToStream(out, compress);
    }
    
    public void writeDatasetEncrypted(OutputStream out, IEncryptionSpec cipherspec) throws IOException, IllegalAccessException{
    	problem.writeProblemToEncryptedStream(out, cipherspec);
    }
    
    public void writeSignatures(OutputStream out, boolean compress) throws IOException, IllegalAccessException
    {
        problem.writeSignatures(out, compress);
    }
    
    public void writeSignaturesEncrypted(OutputStream out, IEncryptionSpec cipherspec) throws IOException, IllegalAccessException{
    	problem.writeSignaturesEncrypted(out, cipherspec);
    }

    
    /**
     * Adds model.id, model.name and model.version on top of the problem's properties; unset fields
     * are stored as null values, and subclasses extend the result through super.
     */
    @SuppressWarnings("unchecked")
    @Override
    public JSONObject getProperties() throws IllegalAccessException {
        JSONObject res = problem.getProperties();
        res.put("model.id", modelID);
        res.put("model.name", modelName);
        res.put("model.version", modelVersion);
        return res;
    }
    

    /**
     * BNDLoader builds the model and join dispatches on its runtime type; an
     * IllegalArgumentException from either step is rethrown with the model type, which is looked
     * up on null if loading itself failed.
     */
    public void addModel(URI uri, IEncryptionSpec encryptionSpec) throws IOException, IllegalArgumentException, IllegalAccessException
	{
        ISaveableModel modelLoaded = null;
	    
		try {
			 modelLoaded = BNDLoader.loadModel(uri, encryptionSpec);
			 join(modelLoaded);
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
			throw new IllegalArgumentException("Cannot add model - it is a " + ICPDataset.getModelType(modelLoaded));
		}
	}
    
    public void addModel(DataSource datasource, IEncryptionSpec encryptionSpec) throws IOException, IllegalArgumentException, IllegalAccessException
	{
    	ISaveableModel modelLoaded = null;
		try {
			modelLoaded = BNDLoader.loadModel(datasource, encryptionSpec);
			join(modelLoaded);
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
			throw new IllegalArgumentException("Cannot add model - it is a " + ICPDataset.getModelType(modelLoaded));
		}		
	}
    
    /**
     * The stream is copied to a temporary file because the URI overload loads from a location;
     * deleteOnExit covers the case where addModel throws before f.delete() runs.
     */
    public void addModel(InputStream str, IEncryptionSpec es) throws IOException, IllegalArgumentException, IllegalAccessException
	{
    	File f = File.createTempFile("tmp", "");
		f.deleteOnExit();
		FileUtils.copyInputStreamToFile(str, f);
		addModel(f.toURI(), es);
		f.delete();
	}

    
    
    /**
     * Base case for types no overload handles; subclasses override this to accept their own model
     * types.
     */
    public void join(ISaveableModel model2add)  throws IllegalArgumentException, IllegalAccessException{
    	throw new IllegalArgumentException("Cannot join the model - it is a " + ICPDataset.getModelType(model2add));
    }
    
    
       
	/**
	 * When this model has no signatures it clones the incoming problem and takes its id, name and
	 * version; otherwise it shallow-joins the problem and keeps its own identity.
	 */
	protected void join(PrecomputedModel model2add) {
		if (problem == null || problem.getSignatures() == null || problem.getSignatures().isEmpty()) {
			problem = model2add.getSignaturesProblem().clone();
			modelID = model2add.getModelID();
			modelName = model2add.getModelName();
			modelVersion = model2add.getModelVersion();
		} else {
			problem.joinShallow(model2add.getSignaturesProblem());
		}
	}
	
	
	protected void join(SignaturesProblem model2add) throws IllegalArgumentException{
		problem.joinShallow(model2add);
	}
    
  
    
    /**
     * Features come from the problem's conversion; the string is used only for the trace log, one
     * index:value pair per feature.
     */
    protected ISparseFeature[] moleculeToSparseFeatures(IAtomContainer m)throws CDKException,IllegalAccessError{
    	ISparseFeature[] wfp = problem.convertToSparseFeatures(m);
    	StringBuilder sb = new StringBuilder();
		sb.append("Features of molecule to predict: ");
		for (int i = 0; i < wfp.length; i++)
		{
			sb.append(wfp[i].getIndex() + ":" + wfp[i].getValue() + " ");
		}
		logger.trace(sb.toString());
		return wfp;
    }
	
	
	

	
}

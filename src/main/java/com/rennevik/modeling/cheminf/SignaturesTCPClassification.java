/*
 * Conformal classification model on molecular signatures that pairs the inherited
 * SignaturesProblem with a TCP implementation (modelimpl) and an ordered list of class labels. The
 * constructors need internal access and set up the problem, optionally with a signature height
 * range and labels. predictMondrianTwoClasses maps each p-value from the implementation to the
 * label at the same position. predictSignificantSignature rebuilds the molecule's signature counts
 * and asks the implementation for a gradient. It turns that gradient into the strongest signature,
 * per-atom sums and a highlighted atom region. The join overloads merge another classification
 * model or a precomputed classification model only when the labels agree, adopting the other's
 * labels when this model has none.
 */
package com.rennevik.modeling.cheminf;

import com.rennevik.modeling.Classification;
import com.rennevik.modeling.GradientResult;
import com.rennevik.modeling.ISaveableModel;
import com.rennevik.modeling.SignificantSignature;
import com.rennevik.modeling.data.ISparseFeature;
import com.rennevik.modeling.data.SparseFeature;
import com.rennevik.modeling.io.bndTools.PrecomputedClassificationModel;
import com.rennevik.modeling.tcp.ITCPModel;
import com.rennevik.modeling.tcp.TCPImplementation;
import com.rennevik.modeling.util.AtomContainerPreparer;
import com.rennevik.modeling.util.SignatureExtractor;
import com.rennevik.modeling.util.access.AccessGuard;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SignaturesTCPClassification extends TCPModelBase implements Classification
{
	private static final Logger logger = LoggerFactory.getLogger(SignaturesTCPClassification.class);
	/**
	 * Position matters: label i pairs with p-value i, and getProperties reports index 0 as
	 * negative and index 1 as positive; null until set by a constructor, setLabels, fromChemFile
	 * or join.
	 */
	private List<String> labels;
	
	public SignaturesTCPClassification(ITCPModel modelimpl, List<String> classLabels, int startHeight, int endHeight) throws IllegalAccessException{
		AccessGuard.checkInternalAccess();
		this.modelimpl = modelimpl;
		setProblem(new SignaturesProblem(classLabels,startHeight,endHeight));
		// Copied so later changes to the caller's list do not reach the model.
		this.labels = classLabels == null ? null : new ArrayList<String>(classLabels);
	}
	
	/**
	 * This constructor and the height-only one leave labels null, so predictions throw until
	 * labels arrive through setLabels, fromChemFile or join.
	 */
	public SignaturesTCPClassification(ITCPModel modelimpl) throws IllegalAccessException{
		AccessGuard.checkInternalAccess();
		this.modelimpl = modelimpl;
		setProblem(new SignaturesProblem());
	}
	
	public SignaturesTCPClassification(ITCPModel modelimpl, int startHeight, int endHeight) throws IllegalAccessException{
		AccessGuard.checkInternalAccess();
		this.modelimpl = modelimpl;
		setProblem(new SignaturesProblem(startHeight,endHeight));
	}
	

	/**
	 * Returns a copy; if labels were never set, the ArrayList copy constructor throws
	 * NullPointerException.
	 */
	public final List<String> getLabels() {
		return new ArrayList<String>(labels);
	}

	/**
	 * At least two labels are required; a copy is stored.
	 */
	public final void setLabels(List<String> newLabels) throws IllegalArgumentException {
		if (newLabels == null || newLabels.size() < 2)
			throw new IllegalArgumentException("labels: " + newLabels + " are not valid labels");
		labels = new ArrayList<String>(newLabels);
	}
	
	
	
	/**
	 * Predict class for a molecule and return a map with the labels and corresponding p-value
	 * 
	 * @param m The molecule
	 * @return A map of label and p-value for this prediction
	 * @throws CDKException if molecule cannot be handled by CDK
	 */
	public final Map<String, Double> predictMondrianTwoClasses(IAtomContainer m) throws CDKException, IllegalAccessException {
		// Preconditions are checked in order, and each failure is reported as
		// IllegalAccessException.
		SignaturesProblem prob = getProbInternal();
		if (prob == null || prob.getY().isEmpty())
			throw new IllegalAccessException("No dataset loaded");
		if (prob.getSignatures() == null || prob.getSignatures().isEmpty())
			throw new IllegalAccessException("No signatures in global list");
		if (modelimpl == null)
			throw new IllegalAccessException("No TCP-implementation set!");
		if (labels == null || labels.isEmpty())
			throw new IllegalAccessException("No valid labels set");
		// modelimpl must be a TCPImplementation here or the cast throws ClassCastException.
		if (labels.size() != ((TCPImplementation)modelimpl).getNumberOfClasses())
			throw new IllegalAccessException("Number of labels not the same as number of classes");
		ISparseFeature[] wfp = moleculeToSparseFeatures(m);
		double[] pvals = modelimpl.predictMondrianTwoClass(prob,wfp);
		Map<String,Double> lab2p = new HashMap<String, Double>();
		// With labels [neg, pos] and pvals {0.2, 0.7} the map is neg→0.2, pos→0.7; duplicate
		// labels collapse into one key.
		for (int i=0; i<pvals.length; i++)
		   lab2p.put(labels.get(i), pvals[i]);
		return lab2p;
	}
	
	@Override
	public final SignificantSignature predictSignificantSignature(IAtomContainer m) throws CDKException,
			IllegalAccessException
	{
		SignaturesProblem prob = getProbInternal();
		List<String> signs = prob.getSignatures();
		if (signs == null || signs.size() <= 0) {
			throw new IllegalAccessException("No signatures in global list");
		}
		if (getProbInternal().getY() == null || getProbInternal().getY().size() <= 0) {
			throw new IllegalAccessException("No dataset loaded");
		}
		
		// The molecule is prepared in place before any signatures are extracted from it.
		AtomContainerPreparer.prepare(m);
		logger.trace("Calculating gradient");
		logger.trace("Converting atomcontainer to LibLinearNodes");
		Map<String, Integer> signs2enum = prob.getSignature2ID();
	
		Map<String, Double> signcounts = new HashMap<String, Double>();
		Map<String, Integer> signstarts = new HashMap<String, Integer>();
		Map<String, List<Integer>> signsatomnos = new HashMap<String, List<Integer>>();
		int h;

		int startH = getProbInternal().getStartHeight();
		int endH = getProbInternal().getEndHeight();

		// For each height, atomno is the position in the extracted list and is later used as the
		// atom index in m, so it restarts at 0 per height.
		for (h = startH; h <= endH; h++) {
			int atomno = 0;
			for (String sig : SignatureExtractor.extractSignatures(m, h)) {
				// Signatures missing from the global list are skipped, but atomno still advances
				// so later positions stay aligned with atoms.
				if (signs2enum.containsKey(sig)) {
					if (!signsatomnos.containsKey(sig)) {
						signsatomnos.put(sig, new ArrayList<Integer>());
					}
					// Keeps the first, lowest height at which the signature appears.
					if (!signstarts.containsKey(sig)) {
						signstarts.put(sig, h);
					}
					List<Integer> an = signsatomnos.get(sig);
					// An atom is listed once per signature even when that signature occurs there
					// at several heights.
					if (!an.contains(atomno)) {
						an.add(atomno);
					}
					signsatomnos.put(sig, an);
					// Counts every occurrence across all heights: a signature found at atoms 0 and
					// 3 at height 1 gets 2.0.
					if (signcounts.containsKey(sig)) {
						signcounts.put(sig, signcounts.get(sig) + 1);
					} else {
						signcounts.put(sig, 1.0);
					}
				}
				atomno++;
			}
		}

		if (logger.isTraceEnabled()) {
			StringBuilder sb = new StringBuilder();
			for (String key : signcounts.keySet()) {
				sb.append(key + ", ");
			}
			sb.append("\n");
			logger.trace("Generated signatures: " + sb.toString());
		}

		List<ISparseFeature> cf = new ArrayList<ISparseFeature>();
		for (Map.Entry<String, Double> e : signcounts.entrySet()) {
			// Feature indices come from the problem's signature-to-id map, and the list is sorted
			// with SparseFeature's own ordering.
			cf.add(new SparseFeature(signs2enum.get(e.getKey()), e.getValue()));
		}
		Collections.sort(cf);

		logger.trace("LibLinearNodes: " + cf.toString());
		ISparseFeature[] cff = cf.toArray(new SparseFeature[0]);

		GradientResult gres = modelimpl.calculateGradient(prob, cff);
		ISparseFeature[] ret = gres.getGradient();
		double[] pvals = gres.getPvals();
		// The class with the larger of the first two p-values is selected; ties pick 1, so {0.3,
		// 0.3} gives class 1.
		int selected_class = pvals[0] > pvals[1] ? 0 : 1;
		// An empty gradient yields the signature name "null", empty maps and height -1.
		if (ret.length <= 0) {
			return new SignificantSignature("null", pvals, new HashMap<Integer, Double>(),
					new HashMap<Integer, Integer>(), -1);
		}
		logger.trace("Found gradient: " + Arrays.asList(ret));
		// Picks the largest absolute gradient value; strict comparison keeps the earliest on ties.
		ISparseFeature max = ret[0];
		for (int i = 1; i < ret.length; i++) {
			if (Math.abs(ret[i].getValue()) > Math.abs(max.getValue())) {
				max = ret[i];
			}
		}
		// Gradient indices are one above positions in the signature list, so index 5 names
		// signs.get(4).
		String topsign = signs.get(max.getIndex() - 1);
		logger.trace("Significant Signature: " + topsign + " with 'selected class': " + selected_class);
		List<Integer> centeratomnos = signsatomnos.get(topsign);
		// The region size is the lowest height at which the top signature occurred.
		int height = signstarts.get(topsign);
		logger.trace("center atom numbers: " + centeratomnos + " height=" + height);

		// Mark every atom within 'height' bonds of each center atom with the selected class
		Map<Integer, Integer> atomclass = new HashMap<Integer, Integer>();
		// Breadth-first expansion for height rounds: at height 2 the center, its neighbours and
		// their neighbours all get the class; atoms may be revisited, which only rewrites the same
		// value.
		for (int centeratomno : centeratomnos) {
			List<Integer> atomnos = new ArrayList<Integer>();
			atomnos.add(centeratomno);
			atomclass.put(centeratomno, selected_class);
			for (int i = 0; i < height; i++) {
				List<Integer> atomnos2 = new ArrayList<Integer>();
				for (int mi : atomnos) {
					for (IAtom a : m.getConnectedAtomsList(m.getAtom(mi))) {
						int num = m.getAtomNumber(a);
						atomclass.put(num, selected_class);
						atomnos2.add(num);
					}
				}
				atomnos = atomnos2;
			}
		}

		// Each atom's value is the sum of the gradient values of all signatures found at it, for
		// example 0.4 and -0.1 give 0.3.
		Map<Integer, Double> atomvals = new HashMap<Integer, Double>();
		for (int j = 0; j < ret.length; j++) {
			ISparseFeature tmp = ret[j];
			String thissign = signs.get(tmp.getIndex() - 1);
			List<Integer> atnos = signsatomnos.get(thissign);
			logger.trace("Signature: " + thissign + ", atomno: " + atnos);
			for (int anj : atnos) {
				double val = 0;
				if (atomvals.containsKey(anj)) {
					val = atomvals.get(anj);
				}
				atomvals.put(anj, val + tmp.getValue());
			}
		}

		return new SignificantSignature(topsign, pvals, atomvals, atomclass, height);
	}
	
	
	/**
	 * A classification problem cannot be read without labels, so this overload always rejects.
	 */
	@Override
	public final void fromChemFile(URI uri, String fileFormat) throws IOException, IllegalArgumentException, IllegalAccessException {
		throw new IllegalAccessException("Class labels must be passed in a classification problem");
	}
	
	@Override
	public final void fromChemFile(URI uri, String fileFormat, List<String> classLabels) throws IOException,
				IllegalArgumentException, IllegalAccessException {
		// Labels need at least two entries and must equal any existing non-empty labels; they are
		// stored only after the file has loaded.
		if (classLabels != null && classLabels.size() >= 2) {
        	if (this.labels != null && !this.labels.isEmpty() && !this.labels.equals(classLabels))
        		throw new IllegalArgumentException("class labels does not match the existing labels");
        	
            super.fromChemFile(uri, fileFormat, classLabels);
            this.labels = new ArrayList<String>(classLabels);
        } else {
            throw new IllegalArgumentException("Must send valid classLabels when reading from chemical file format");
        }
	}
	
	
	/**
	 * modelimpl properties are merged after the base ones, so they overwrite equal keys.
	 */
	@Override
	public final JSONObject getProperties() throws IllegalAccessException {
		JSONObject json = super.getProperties();
		if(modelimpl != null)
			json.putAll(modelimpl.getProperties());
		
		json.put("isClassification", true);
		json.put("labels", this.labels);
		
		json.put("negativeValue", labels.get(0));
		json.put("positiveValue", labels.get(1));
		
		return json;
	}
	
	
	/**
	 * The other model must have labels; this model either adopts them or must match them exactly
	 * before its problem is joined.
	 */
	public final void join(SignaturesTCPClassification model2add) throws IllegalArgumentException, IllegalAccessException {
		logger.debug("Trying to join in another SignaturesTCPClassification model");
		
		if ((model2add.labels == null)) 
			throw new IllegalArgumentException("The new model to add is empty");

		// Copy everything if current object labels is null
		if (labels == null) {
			logger.debug("Current model is empty - we copy everything from the other object");
			
			labels = new ArrayList<String>(model2add.labels);
			// In the empty case the other problem is still shallow-joined into the existing one
			// rather than cloned, and the id, name and version are copied only where unset.
			super.join(model2add.getProbInternal());
			
			// If no implementation is set copy from the new model
			if (this.modelimpl == null && model2add.modelimpl != null){
				this.modelimpl = model2add.modelimpl.clone();
				logger.debug("Copied TCP implementation details from other object");
			}
				
			// Copy model info if non set in current model
			if(this.modelID == null) 
				this.modelID = model2add.modelID;
			
			if(this.modelName == null)
				this.modelName = model2add.modelName;
			
			if(this.modelVersion == null)
				this.modelVersion = model2add.modelVersion;
		}else{
			// Try to add what we can
			logger.debug("Current model is non-empty - try to add what we can");
			
			if(!labels.equals(model2add.labels)){
				throw new IllegalArgumentException("The labels in the models does not match");
			}
			
			// In the non-empty case this model keeps its own id, name and version; only the
			// problem and a missing implementation are taken.
			super.join(model2add.getProbInternal());
			
			// If no implementation is set copy from the new model
			if (this.modelimpl == null && model2add.modelimpl != null){
				this.modelimpl = model2add.modelimpl.clone();
				logger.debug("Copied TCP implementation details from other object");
			}
		}
	}
	
	
	/**
	 * Labels are adopted or checked, then the signatures problem is merged; identity and modelimpl
	 * are left unchanged.
	 */
	public final void join(PrecomputedClassificationModel model2add) throws IllegalArgumentException {
		if ((model2add.getLabels() == null)) 
			throw new IllegalArgumentException("The precomputed model to add has no data");

		// Copy everything if current object labels is null
		if (labels == null) {
			logger.debug("Current model is empty - we copy everything from the other object");
			
			labels = new ArrayList<String>(model2add.getLabels());			
		}else{
			if(!labels.equals(model2add.getLabels())){
				throw new IllegalArgumentException("The labels in the models does not match");
			}
		}
		super.join(model2add.getSignaturesProblem());
	}
	
	/**
	 * addModel reaches this override, which tries the exact classification model first, then the
	 * precomputed one, and otherwise falls back to the throwing base case.
	 */
	@Override
	public final void join(ISaveableModel model2add) throws IllegalArgumentException, IllegalAccessException {
		if(model2add instanceof SignaturesTCPClassification)
			join((SignaturesTCPClassification)model2add);
		else if(model2add instanceof PrecomputedClassificationModel)
			join((PrecomputedClassificationModel)model2add);
		else
			super.join(model2add);
	}


}

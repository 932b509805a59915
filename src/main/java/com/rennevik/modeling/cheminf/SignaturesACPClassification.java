package com.rennevik.modeling.cheminf;

import com.rennevik.modeling.Classification;
import com.rennevik.modeling.ISaveableModel;
import com.rennevik.modeling.acp.ACPClassifier;
import com.rennevik.modeling.acp.IACPClassification;
import com.rennevik.modeling.acp.IACPModel;
import com.rennevik.modeling.data.ISparseFeature;
import com.rennevik.modeling.icp.AbstractIcpModel;
import com.rennevik.modeling.io.bndTools.PrecomputedClassificationModel;
import com.rennevik.modeling.support.access.AccessGuard;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Classification implementation, for Cheminformatics Signatures, for ACP models
 *
 */
public final class SignaturesACPClassification extends SignaturesACP implements Classification {
    private static final Logger logger = LoggerFactory.getLogger(SignaturesACPClassification.class);
    
    private List<String> labels;
    
    /**
     * Constructor that makes use of an external model implementation.
     * 
     * @param modelimpl A IACPClassification implementation to use.
     * @param startHeight the height of atoms to include in the signatures
     * @param endHeight the depth of atoms to include in the signatures
     * 
     * @throws IllegalAccessException If package is not used under the exposure
     * of the CDK wrapper functions
     */
    public SignaturesACPClassification(IACPClassification modelimpl, int startHeight, int endHeight) throws IllegalAccessException {
        // The delegated constructor already runs the access check; the second check below repeats
        // it.
        this(modelimpl);
        //verify the caller context:
        AccessGuard.check();
        // Heights are applied after the delegated constructor has installed a fresh
        // SignaturesProblem, so they land on that problem and are not overwritten.
        getProbInternal().setStartHeight(startHeight);
        getProbInternal().setEndHeight(endHeight);
    }
    
    /**
     * Constructor that makes use of an external model implementation.
     * 
     * @param modelimpl A IACPClassification implementation to use.
     * 
     * @throws IllegalAccessException If package is not used under the exposure
     * of the CDK wrapper functions
     */
    public SignaturesACPClassification(IACPClassification modelimpl) throws IllegalAccessException {
        //verify the caller context
        AccessGuard.check();
        this.modelimpl = modelimpl;
        // Each instance starts with its own empty SignaturesProblem; data is added later by
        // fromChemFile or join.
        setProblem(new SignaturesProblem());
    }

    /**
     * Get the mondrian (probabilistic) prediction values for the class labels,
     * for an unseen chemical compound. The number of labels must match the number of classes.
     * 
     * @param mol A IAtomContainer to make the prediction for
     * @return A Map<String, Double> of label-probabilities (higher probability indicates how likely the compound belongs to the class),
     *         one probability per label
     * @throws CDKException If an error occurs in the prediction process (i.e in signatures generation)
     * @throws IllegalAccessException If no implementation, trained models or valid labels exist,
     * or if package is not used under the exposure of the CDK wrapper functions
     */
    public Map<String,Double> predictMondrianTwoClasses(IAtomContainer mol) throws CDKException, IllegalAccessException {
        //verify the caller context
        AccessGuard.check();
        if (modelimpl == null) {
            throw new IllegalAccessException("No ACP-implementation set!");
        }
        if (!modelimpl.isTrained()) {
            throw new IllegalAccessException("No trained models exists");
        }
        if (labels == null || labels.isEmpty()) {
            throw new IllegalAccessException("No valid labels set");
        }
        // Each prediction value is mapped to a label by index, so the count must match the classes
        // or the map would be short or labels.get(i) would fail.
        if (labels.size() != ((IACPClassification)modelimpl).getNumClasses()) {
            throw new IllegalAccessException("Number of labels not the same as number of classes");
        }
        ISparseFeature[] fts = moleculeToSparseFeatures(mol);
        double[] predvals = ((IACPClassification)modelimpl).predict(fts);
        Map<String,Double> results = new HashMap<String,Double>();
        for (int i = 0; i < predvals.length; i++) {
            // Label i gets the i-th prediction value; the label order must follow the class order
            // the model was trained with. Duplicate labels would collapse into one map entry.
            results.put(labels.get(i), predvals[i]);
        }
        return results;
    }
    
    public List<String> getLabels() {
        // Returns a copy so callers cannot change the labels behind the model; null means no
        // labels have been set yet.
        if (labels != null) return new ArrayList<String>(this.labels);
        else return null;
    }
    
    public void setLabels(List<String> newLabels) throws IllegalArgumentException {
        // At least two labels are required since getProperties reads indices 0 and 1. The list is
        // copied, so later changes by the caller have no effect here.
        if (newLabels != null && newLabels.size() >= 2) labels = new ArrayList<String>(newLabels);
        else throw new IllegalArgumentException("newLabels are not valid labels");
    }
    
    /**
     * Not supported for classification, labels must be passed.
     * 
     * @param file A URI from where data would be loaded
     * @param format The format of the data file
     * @throws IllegalArgumentException Never thrown here
     * @throws IllegalAccessException Always, as labels must be passed in a classification problem
     * @throws IOException Never thrown here
     */
    @Override
    public void fromChemFile(URI file, String format) throws IllegalArgumentException, IOException, IllegalAccessException {
        // Only the overload that takes labels can load classification data.
        throw new IllegalAccessException("Labels must be passed in a classification problem");
    }
    
    /**
     * Adds data from the given file to the current training set.
     * 
     * @param file A URI from where data will be loaded
     * @param format The format of the data file
     * @param newLabels A list of labels in order of occurrence when parsing the input file
     * @throws IllegalArgumentException If newLabels is bad or does not match the existing labels
     * @throws IllegalAccessException If package is not used under the exposure
     * of the CDK wrapper functions
     * @throws IOException If an I/O error occurs
     */
    @Override
    public void fromChemFile(URI file, String format, List<String> newLabels) throws IllegalArgumentException, IllegalAccessException, IOException {
        if (newLabels != null && newLabels.size() >= 2) {
            // Labels fixed by earlier loads cannot change, because the stored data was parsed
            // against that order. Equality is order-sensitive: ["A","B"] differs from ["B","A"].
            if (labels != null && !labels.isEmpty() && !labels.equals(newLabels)) {
                throw new IllegalArgumentException("class labels does not match the existing labels");
            }
        }
        else {
            throw new IllegalArgumentException("class labels not valid");
        }
        // Labels are stored only after the parent load returns, so a failed load leaves the
        // previous labels untouched.
        super.fromChemFile(file, format, newLabels);
        labels = new ArrayList<String>(newLabels);
    }
    
    /**
     * Returns the properties of this model as a JSONObject, including the class labels.
     * @return A JSONObject with the properties of this model
     * @throws IllegalAccessException If package is not used under the exposure
     * of the CDK wrapper functions
     */
    @Override
    public JSONObject getProperties() throws IllegalAccessException {
        JSONObject ret = super.getProperties();
        ret.put("isClassification", true);
        ret.put("labels", labels);
        // Index 0 is reported as the negative value and index 1 as the positive one. With no
        // labels set this throws a NullPointerException.
        ret.put("negativeValue", labels.get(0));
        ret.put("positiveValue", labels.get(1));
        return ret;
    }
    
    /**
     * Join in data from another model object.
     * 
     * If this model has no labels, the labels, problem, model implementation, trained models
     * and model info are taken from the other model. Otherwise the labels must match, the
     * problem instances of the other model are added and its trained models are appended
     * to the existing ones.
     * 
     * @param source The model to join in
     * @throws IllegalArgumentException If source is empty, the labels do not match or the
     * trained models are of different types
     * @throws IllegalAccessException If package is not used under the exposure
     * of the CDK wrapper functions
     * 
     */
    public void join(SignaturesACPClassification source) throws IllegalArgumentException, IllegalAccessException {
        logger.debug("Trying to join in another SignaturesACPClassification model");
        // A source without labels holds no data, so joining it is rejected before anything here
        // changes.
        if (source.labels == null) {
            throw new IllegalArgumentException("The new model to add is empty");
        }
        if (labels == null) {
            //this is an empty model
            logger.debug("Current model is empty - we copy everything from the other object");
            // Labels are set before the joins below; if one of them throws, this model is left
            // with labels but only part of the data.
            labels = new ArrayList<String>(source.labels);
            super.join(source.getProbInternal());
            if (modelimpl == null && source.modelimpl != null) {
                // A new classifier is built on a copy of the source ICP implementation, so
                // training this model later does not change the source.
                modelimpl = new ACPClassifier(((AbstractIcpModel)source.modelimpl.getICPImplementation()).copy());
                logger.debug("Added ACP implementation details from other object");
            }
            if (source.modelimpl != null && source.modelimpl.isTrained()) {
                // Trained models are shared only between identical ICP implementation classes; any
                // other pairing would mix incompatible models.
                if (modelimpl.getICPImplementation().getClass() == source.modelimpl.getICPImplementation().getClass()) {
                    ((ACPClassifier)modelimpl).setModels(new ArrayList<>(((ACPClassifier)source.modelimpl).getModels()));
                    modelimpl.setStrategy(source.modelimpl.getStrategy());
                    logger.debug("Added ICP models from other object");
                }
                else {
                    throw new IllegalArgumentException("The trained models have a different implementation, only precomputed data added");
                }
            }
            // Identity fields are filled only where still null, so existing values here always
            // win.
            if (modelID == null) modelID = source.modelID;
            if (modelName == null) modelName = source.modelName;
            if (modelVersion == null) modelVersion = source.modelVersion;
        }
        else {
            //this is a non-empty model
            logger.debug("Current model is non-empty - try to add what we can");
            // Order counts: swapped labels would flip the meaning of the stored data and of the
            // predictions.
            if (!labels.equals(source.labels)) {
                throw new IllegalArgumentException("The labels in the models does not match");
            }
            super.join(source.getProbInternal());
            if (modelimpl == null && source.modelimpl != null) {
                modelimpl = new ACPClassifier(((AbstractIcpModel)source.modelimpl.getICPImplementation()).copy());
                logger.debug("Added ACP implementation details from other object");
            }
            //a source without trained models only contributes its problem
            if (source.modelimpl != null && source.modelimpl.isTrained()) {
                if (modelimpl.getICPImplementation().getClass() == source.modelimpl.getICPImplementation().getClass()) {
                    List thismodels = ((IACPClassification)modelimpl).getModels();
                    List sourcemodels = ((IACPClassification)source.modelimpl).getModels();
                    if (thismodels != null) {
                        // This appends to the list returned by getModels; the source list is added
                        // as is, with no copying of its models.
                        thismodels.addAll(sourcemodels);
                        //we also change the strategy to standard ACP here
                        ((IACPClassification)modelimpl).setModels(thismodels);
                        // After merging models from two predictors the earlier strategy no longer
                        // describes the combined set, so plain ACP is used.
                        modelimpl.setStrategy(IACPModel.ACP_STRATEGY.ACP);
                    }
                    else {
                        ((IACPClassification)modelimpl).setModels(new ArrayList(sourcemodels));
                        // When this model had no model list, it takes over the source's list and
                        // strategy unchanged.
                        modelimpl.setStrategy(source.modelimpl.getStrategy());
                    }
                }
                else {
                    throw new IllegalArgumentException("The trained models are of different types, can only join the precomputed data");
                }
            }
        }       
        //copy the percentiles from the other model only if not set here
        if (lowPercentile == null && source.lowPercentile != null) lowPercentile = new Double(source.lowPercentile);
        if (highPercentile == null && source.highPercentile != null) highPercentile = new Double(source.highPercentile);
    }
    
    protected void join(PrecomputedClassificationModel source) throws IllegalArgumentException {
        // A precomputed model without labels has no data to join in.
        if (source.getLabels() == null) {
            throw new IllegalArgumentException("The precomputed model to add has no data");
        }
        if (labels == null) {
            //this is an empty model
            logger.debug("Current model is empty - we copy everything from the other object");
            labels = new ArrayList<String>(source.getLabels());
            // Only precomputed data is brought in; there is no model implementation to take over.
            super.join(source.getSignaturesProblem());
        }
        else {
            //this is a non-empty model
            if (!labels.equals(source.getLabels())) {
                throw new IllegalArgumentException("The labels in the models does not match");
            }
            super.join(source.getSignaturesProblem());
            // Existing trained models ignore the new data until the model is trained again.
            if (modelimpl.isTrained()) {
                logger.info("Note that this predictor already have trained models, for the newly added precomputed data to have effect you will have to re-train");
            }
        }   
    }
    
    /**
     * Join in data from another model object. SignaturesACPClassification and
     * PrecomputedClassificationModel objects are joined here, other models are
     * passed on to the superclass.
     * 
     * @param source A saveable object
     * @throws IllegalArgumentException If source cannot be joined with this model
     * @throws IllegalAccessException If package is not used under the exposure
     * of the CDK wrapper functions
     * 
     */
    @Override
    public void join(ISaveableModel source) throws IllegalArgumentException, IllegalAccessException {
        // The most specific join is chosen from the runtime type; anything else is handled by the
        // superclass join.
        if (source instanceof SignaturesACPClassification) {
            join((SignaturesACPClassification)source);
        }
        else if (source instanceof PrecomputedClassificationModel) {
            join((PrecomputedClassificationModel)source);
        }
        else {
            super.join(source);
        }
    }
}

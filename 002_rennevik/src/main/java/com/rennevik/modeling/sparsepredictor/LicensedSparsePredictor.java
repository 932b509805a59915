/*
 * Wraps the base sparse predictor so that each public operation first asks the held License
 * whether the call is allowed, then forwards to the matching superclass method or throws
 * IllegalAccessException. Loading records, predicting, cross-validating and adding models need
 * isValid. Reading or replacing the Problem, training and saving need isPremium. Encryption keys
 * come from the license itself: addModel passes the license key when supportsEncryption is true
 * and null otherwise, while saveModelEncrypted refuses without encryption support. The license is
 * consulted on every call, not cached at construction.
 */
package com.rennevik.modeling.sparsepredictor;

import com.rennevik.modeling.CVResult;
import com.rennevik.modeling.acp.ACPRegressionResult;
import com.rennevik.modeling.acp.IACPClassification;
import com.rennevik.modeling.acp.IACPRegression;
import com.rennevik.modeling.data.ISparseFeature;
import com.rennevik.modeling.data.Problem;
import com.rennevik.modeling.licensing.validation.License;
import com.rennevik.modeling.sparsepredictor.api.ISparsePredictorACPClassification;
import com.rennevik.modeling.sparsepredictor.api.ISparsePredictorACPRegression;
import com.rennevik.modeling.sparsepredictor.api.ISparsePredictorCCPClassification;
import com.rennevik.modeling.sparsepredictor.api.ISparsePredictorCCPRegression;
import com.rennevik.modeling.sparsepredictor.api.ISparsePredictorTCPClassification;
import com.rennevik.modeling.tcp.ITCPModel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;

/**
 * The class and every override are final, so no subclass can replace a checked method with an
 * unchecked one. The constructor that is chosen fixes which model kind is wrapped, even though all
 * five APIs are implemented.
 */
public final class LicensedSparsePredictor extends BaseSparsePredictor implements ISparsePredictorACPClassification, ISparsePredictorACPRegression, ISparsePredictorCCPClassification, ISparsePredictorCCPRegression, ISparsePredictorTCPClassification {
    /**
     * Manages the api features availability according to the license
     */
    private License license;

    /**
     * The license is stored unchecked, so a null license is accepted here and only fails, with a
     * NullPointerException, at the first gated call.
     */
    public LicensedSparsePredictor(SparsePredictorFactory.PredictorConfig predictorConfig, IACPClassification acpModel, License license) {
        super(predictorConfig, acpModel);
        this.license = license;
    }

    /**
     * Same as the classification constructor, but it hands an ACP regression model to the
     * superclass.
     */
    public LicensedSparsePredictor(SparsePredictorFactory.PredictorConfig predictorConfig, IACPRegression acpModel, License license) {
        super(predictorConfig, acpModel);
        this.license = license;
    }

    /**
     * Same pattern for an ITCPModel; the license handling does not differ by model kind.
     */
    public LicensedSparsePredictor(SparsePredictorFactory.PredictorConfig predictorConfig, ITCPModel tcpModel, License license) {
        super(predictorConfig, tcpModel);
        this.license = license;
    }

    @Override
    public final void loadSparseRecords(InputStream inputStream) throws IOException, IllegalAccessException {
        // Records may be loaded under any valid license; premium is not required.
        if (this.license.isValid())
            super.loadSparseRecords(inputStream);
        else
            throw new IllegalAccessException("Not authorized");
    }

    @Override
    public final Problem getProblem() throws IllegalAccessException {
        // Only isPremium is checked for problem access; isValid is not consulted here.
        if (this.license.isPremium())
            return super.getProblem();
        else
            throw new IllegalAccessException("Not authorized");
    }

    @Override
    public final void setProblem(Problem problem) throws IllegalArgumentException, IllegalAccessException {
        // The premium check runs before super.setProblem, so an unlicensed caller gets
        // IllegalAccessException even for a problem the superclass would reject with
        // IllegalArgumentException.
        if (this.license.isPremium())
            super.setProblem(problem);
        else
            throw new IllegalAccessException("Not authorized");
    }

    @Override
    public final void trainACP(double xcal_ratio, int classFeatureIdx) throws IllegalAccessException {
        // xcal_ratio and classFeatureIdx are forwarded unchanged and are validated only by the
        // superclass, after the premium check passes.
        if (this.license.isPremium())
            super.trainACP(xcal_ratio, classFeatureIdx);
        else
            throw new IllegalAccessException("Not authorized");
    }

    @Override
    public final void trainCCP(int classFeatureIdx) throws IllegalAccessException {
        // Uses the same premium gate as trainACP.
        if (this.license.isPremium())
            super.trainCCP(classFeatureIdx);
        else
            throw new IllegalAccessException("Not authorized");
    }

    @Override
    public final double[] predictMondrianTwoClasses(ISparseFeature[] features) throws IllegalAccessException {
        // Prediction needs only a valid license, so a non-premium license can predict with a model
        // added through addModel but cannot train or save one.
        if (this.license.isValid())
            return super.predictMondrianTwoClasses(features);
        else
            throw new IllegalAccessException("Not authorized");
    }

    @Override
    public final List<ACPRegressionResult> predict(ISparseFeature[] features, List<Double> confidenceLevels) throws IllegalAccessException {
        // The confidence level list is forwarded as given; this wrapper adds no range or emptiness
        // check.
        if (this.license.isValid())
            return super.predict(features, confidenceLevels);
        else
            throw new IllegalAccessException("Not authorized");
    }

    @Override
    public final List<ACPRegressionResult> predictDistances(ISparseFeature[] sparseRecord, List<Double> percentiles) throws IllegalAccessException {
        // Follows the same valid-license rule as predict.
        if (this.license.isValid())
            return super.predictDistances(sparseRecord, percentiles);
        else
            throw new IllegalAccessException("Not authorized");
    }

    @Override
    public final CVResult cross_validate(int classFeatureIdx, int nr_folds, double confidence, double xcal_ratio) throws IllegalAccessException, IllegalArgumentException {
        // The license check comes first, so an invalid license yields IllegalAccessException
        // whatever nr_folds, confidence or xcal_ratio hold.
        if (this.license.isValid())
            return super.cross_validate(classFeatureIdx, nr_folds, confidence, xcal_ratio);
        else
            throw new IllegalAccessException("Not authorized");
    }

    @Override
    public final void addModel(InputStream modelFormattedStream) throws IOException, IllegalAccessException {
        // Example: a valid license with encryption passes its key; a valid license without
        // encryption passes null as the key. An invalid license never reaches supportsEncryption,
        // because && short-circuits, and it falls through to the last branch.
        if (this.license.isValid() && this.license.supportsEncryption())
            super.addModelInternal(modelFormattedStream, this.license.getEncryptionKey());
        else if (this.license.isValid())
            super.addModelInternal(modelFormattedStream, null);
        else
            throw new IllegalAccessException("Not authorized");
    }

    @Override
    public final void addModel(URI modelFormattedURI) throws IOException, IllegalAccessException {
        // Mirrors the stream overload branch for branch, with the model read from a URI.
        if (this.license.isValid() && this.license.supportsEncryption())
            super.addModelInternal(modelFormattedURI, this.license.getEncryptionKey());
        else if (this.license.isValid())
            super.addModelInternal(modelFormattedURI, null);
        else
            throw new IllegalAccessException("Not authorized");
    }

    @Override
    public final void saveModel(File filepath, boolean is_compressed) throws IllegalAccessException, IOException {
        // Plain saving needs premium; is_compressed is forwarded untouched.
        if (this.license.isPremium())
            super.saveModel(filepath, is_compressed);
        else
            throw new IllegalAccessException("Not authorized");
    }

    @Override
    public final void saveModel(OutputStream outputStream, boolean is_compressed) throws IllegalAccessException, IOException {
        // Applies the same premium gate as the File overload.
        if (this.license.isPremium())
            super.saveModel(outputStream, is_compressed);
        else
            throw new IllegalAccessException("Not authorized");
    }

    @Override
    public final void saveModelEncrypted(File filepath) throws IllegalAccessException, IOException {
        // There are three outcomes. Premium with encryption saves using the license key. Premium
        // without encryption gets its own message. A non-premium license gets "Not authorized"
        // whatever its encryption support.
        if (this.license.isPremium() && this.license.supportsEncryption())
            super.saveModelEncrypted(filepath, this.license.getEncryptionKey());
        else if (this.license.isPremium())
            throw new IllegalAccessException("Your license does not support encryption");
        else
            throw new IllegalAccessException("Not authorized");
    }

    @Override
    public final void saveModelEncrypted(OutputStream outputStream) throws IllegalAccessException, IOException {
        // Uses the same three-way check order as the File overload.
        if (this.license.isPremium() && this.license.supportsEncryption())
            super.saveModelEncrypted(outputStream, this.license.getEncryptionKey());
        else if (this.license.isPremium())
            throw new IllegalAccessException("Your license does not support encryption");
        else
            throw new IllegalAccessException("Not authorized");
    }
}

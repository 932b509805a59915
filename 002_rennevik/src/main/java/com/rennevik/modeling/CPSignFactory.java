/*
 * Builds conformal prediction models and signature wrappers, but only after a license has been
 * read by LicenseReader and passed to AccessGuard.check in the constructor. The license is kept
 * and handed to each sparse predictor the factory creates. Model creators wrap a LibLinear or
 * LibSVM learner in an ACP or TCP implementation. The signature creators add a height and depth
 * layer on top of such a model. Static helpers turn numbers or text into sparse feature arrays and
 * parse chemical files into CDK atom containers without needing a license. Encryption queries go
 * either to the stored license or to one read on demand.
 */
package com.rennevik.modeling;

import com.rennevik.modeling.acp.ACPClassifier;
import com.rennevik.modeling.acp.ACPRegressionImpl;
import com.rennevik.modeling.acp.IACPClassification;
import com.rennevik.modeling.acp.IACPRegression;
import com.rennevik.modeling.cheminf.SignaturesACPClassification;
import com.rennevik.modeling.cheminf.SignaturesACPRegression;
import com.rennevik.modeling.cheminf.SignaturesTCPClassification;
import com.rennevik.modeling.data.ISparseFeature;
import com.rennevik.modeling.encryption.IEncryptionSpec;
import com.rennevik.modeling.icp.LibLinearClassificationModel;
import com.rennevik.modeling.icp.LibLinearRegressionModel;
import com.rennevik.modeling.icp.LibSvmIcpClassifier;
import com.rennevik.modeling.icp.LibSvmIcpRegressor;
import com.rennevik.modeling.io.chemreader.ChemFileParserUtils;
import com.rennevik.modeling.io.chemreader.MolReaderFactory;
import com.rennevik.modeling.sparsepredictor.BaseSparsePredictor;
import com.rennevik.modeling.sparsepredictor.LicensedSparsePredictor;
import com.rennevik.modeling.sparsepredictor.PredictorType;
import com.rennevik.modeling.sparsepredictor.api.ISparsePredictorACPClassification;
import com.rennevik.modeling.sparsepredictor.api.ISparsePredictorACPRegression;
import com.rennevik.modeling.sparsepredictor.api.ISparsePredictorCCPClassification;
import com.rennevik.modeling.sparsepredictor.api.ISparsePredictorCCPRegression;
import com.rennevik.modeling.sparsepredictor.api.ISparsePredictorTCPClassification;
import com.rennevik.modeling.support.license.AccessGuard;
import com.rennevik.modeling.support.license.License;
import com.rennevik.modeling.support.license.LicenseReader;
import com.rennevik.modeling.tcp.ITCPModel;
import com.rennevik.modeling.tcp.TCPLibLinearModel;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Iterator;
import java.util.List;

import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * This is the factory type for creating Signatures and conformal prediction
 * models.
 * <p>
 * A license is required in order to construct the factory!
 */
public final class CPSignFactory {
    /**
     * Set only in the constructors. AccessGuard.check is called on it before the constructor
     * returns, and any exception from that call aborts construction. It is shared by reference
     * with every LicensedSparsePredictor built here.
     */
    private License authentication;

    /**
     * Two-stream form, where the main license and the encryption license are read together. Null
     * streams are rejected before LicenseReader is called.
     */
    public CPSignFactory(InputStream proLicense, InputStream encryptLicense) throws IllegalArgumentException, IOException, IllegalAccessException {
        if (proLicense == null)
            throw new IllegalArgumentException("Missing required parameter 'proLicense'");
        if (encryptLicense == null)
            throw new IllegalArgumentException("Missing required parameter 'encryptLicense'");

        authentication = LicenseReader.read(proLicense, encryptLicense);
        AccessGuard.check(authentication);
    }

    /**
     * Same as the two-stream constructor, but the password is also handed to LicenseReader. Only
     * the streams are null-checked, not the password.
     */
    public CPSignFactory(InputStream proLicense, InputStream encryptLicense, String password) throws IllegalArgumentException, IOException, IllegalAccessException {
        if (proLicense == null)
            throw new IllegalArgumentException("Missing required parameter 'proLicense'");
        if (encryptLicense == null)
            throw new IllegalArgumentException("Missing required parameter 'encryptLicense'");

        authentication = LicenseReader.read(proLicense, encryptLicense, password);
        AccessGuard.check(authentication);
    }


    /**
     * Single-stream form. The license is read first and then checked, so the guard sees the parsed
     * License.
     */
    public CPSignFactory(InputStream license) throws IllegalArgumentException, IOException {
        if (license == null)
            throw new IllegalArgumentException("Missing required parameter 'license'");

        authentication = LicenseReader.read(license);
        AccessGuard.check(authentication);
    }

    /**
     * Creates a new factory from a license stream that is unlocked with a password.
     *
     * @param license            The license stream.
     * @param encryptionPassword The password to unlock the license.
     * @throws IllegalArgumentException If the license stream is null.
     * @throws IOException              If the stream could not be read as a license
     */
    public CPSignFactory(InputStream license, String encryptionPassword) throws IllegalArgumentException, IOException {
        // The null check comes first so a missing stream is reported by parameter name before
        // LicenseReader is called.
        if (license == null)
            throw new IllegalArgumentException("Missing required parameter 'license'");

        authentication = LicenseReader.read(license, encryptionPassword);
        AccessGuard.check(authentication);
    }

    /**
     * Each call returns a new LibLinear-backed TCP model, and the license is not consulted.
     */
    public final ITCPModel createTCPLibLinear() {
        return new TCPLibLinearModel();
    }

    /**
     * Unlike the ACP signature creators below, this lets IllegalAccessException from the
     * constructor reach the caller.
     */
    public final SignaturesTCPClassification createSignTCPClassification(ITCPModel m, int signatureHeight, int signatureDepth) throws IllegalAccessException {

        return new SignaturesTCPClassification(m, signatureHeight, signatureDepth);
    }

    /**
     * The LibSVM variant below differs only in the learner passed to ACPRegressionImpl.
     */
    public final IACPRegression createACPRegressionLibLinear() {
        return new ACPRegressionImpl(new LibLinearRegressionModel());
    }

    /**
     * @return A new ACP regressor object using LibSVM.
     */
    public final IACPRegression createACPRegressionLibSVM() {
        return new ACPRegressionImpl(new LibSvmIcpRegressor());
    }

    /**
     * Each call wraps a fresh LibLinear classification learner, so models never share a learner.
     */
    public final IACPClassification createACPClassificationLibLinear() {
        return new ACPClassifier(new LibLinearClassificationModel());

    }

    /**
     * @return A new ACP classifier object using LibSVM.
     */
    public final IACPClassification createACPClassificationLibSVM() {
        return new ACPClassifier(new LibSvmIcpClassifier());

    }

    /**
     * Returns null instead of throwing when the SignaturesACPRegression constructor raises
     * IllegalAccessException, so callers must null-check the result.
     */
    public final SignaturesACPRegression createSignACPRegression(IACPRegression base, int signatureHeight, int signatureDepth) {
        try {
            return new SignaturesACPRegression(base, signatureHeight, signatureDepth);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Same null-on-IllegalAccessException rule as the regression variant above.
     */
    public final SignaturesACPClassification createSignACPClassification(IACPClassification base, int signatureHeight, int signatureDepth) {
        try {
            return new SignaturesACPClassification(base, signatureHeight, signatureDepth);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /**
     * All sparse-predictor creators build a LicensedSparsePredictor and differ only in the
     * PredictorType.Kind tag and the base model type. The factory's license goes along with the
     * base model.
     */
    public final ISparsePredictorACPRegression createSparsePredictorACPRegression(IACPRegression baseModel) {
        return new LicensedSparsePredictor(PredictorType.Kind.ACP_REGRESSION, baseModel, authentication);
    }

    public final ISparsePredictorACPClassification createSparsePredictorACPClassification(
            IACPClassification baseModel) {
        return new LicensedSparsePredictor(PredictorType.Kind.ACP_CLASSIFICATION, baseModel, authentication);
    }

    /**
     * The CCP creators take the same ACP base model types as the ACP ones, and only the Kind tag
     * tells them apart.
     */
    public final ISparsePredictorCCPRegression createSparsePredictorCCPRegression(
            IACPRegression baseModel) {
        return new LicensedSparsePredictor(PredictorType.Kind.CCP_REGRESSION, baseModel, authentication);
    }

    public final ISparsePredictorCCPClassification createSparsePredictorCCPClassification(
            IACPClassification baseModel) {
        return new LicensedSparsePredictor(PredictorType.Kind.CCP_CLASSIFICATION, baseModel, authentication);
    }

    /**
     * The TCP variant takes an ITCPModel rather than an ACP model.
     */
    public final ISparsePredictorTCPClassification createSparsePredictorTCPClassification(
            ITCPModel baseModel) {
        return new LicensedSparsePredictor(PredictorType.Kind.TCP_CLASSIFICATION, baseModel, authentication);
    }

    /**
     * Static and license-free; the whole dense array is handed to BaseSparsePredictor.fromDoubles.
     */
    public static ISparseFeature[] getSparseVector(double[] features) throws IllegalArgumentException {
        return BaseSparsePredictor.fromDoubles(features);
    }

    /**
     * Indices and values arrive as separate arrays and go unchanged to
     * BaseSparsePredictor.fromIndexedValues, which declares IllegalArgumentException for input it
     * rejects.
     */
    public static ISparseFeature[] getSparseVector(int[] indicies, double[] values) throws IllegalArgumentException {
        return BaseSparsePredictor.fromIndexedValues(indicies, values);
    }

    /**
     * A single labeled feature line is parsed by BaseSparsePredictor.fromString.
     */
    public static ISparseFeature[] getSparseVector(String labeledFeatureLine) throws IllegalArgumentException {
        return BaseSparsePredictor.fromString(labeledFeatureLine);
    }

    /**
     * Loads every molecule of the SDF stream into a list. parseChemFile below returns an iterator
     * instead.
     */
    public static List<IAtomContainer> parseSDF(InputStream sdf) throws IOException, IllegalArgumentException {
        return ChemFileParserUtils.parseSDFFile(sdf);
    }

    public static List<IAtomContainer> parseSMILESfile(InputStream smiles) throws IOException, IllegalArgumentException {
        return ChemFileParserUtils.parseSMILESFile(smiles);
    }

    /**
     * MolReaderFactory picks the reader from the URI and returns an Iterator rather than a full
     * list.
     */
    public static Iterator<IAtomContainer> parseChemFile(URI uri) throws IOException {
        return MolReaderFactory.getIterator(uri);
    }

    public static IAtomContainer parseSMILES(String smiles) throws IllegalArgumentException {
        return ChemFileParserUtils.parseSMILES(smiles);
    }

    /**
     * Answers from the license read at construction, and no stream is read again.
     */
    public final boolean supportEncryption() {
        return authentication.supportsEncryption();
    }

    public final IEncryptionSpec getEncryptionSpec() throws IllegalAccessException {
        return authentication.getEncryptionSpec();
    }

    /**
     * Gets an encryption spec without building a factory, by reading, guarding and querying a
     * license in one call. The assignment inside the check call keeps the license so its spec can
     * be returned after the check.
     */
    public static IEncryptionSpec getEncryptionSpec(InputStream license) throws IllegalAccessException,
            IllegalArgumentException, IOException {
        License auth;
        AccessGuard.check(auth = LicenseReader.read(license));

        return auth.getEncryptionSpec();
    }

    /**
     * Password variant, with the password passed to LicenseReader before the same check.
     */
    public static IEncryptionSpec getEncryptionSpec(InputStream license, String password)
            throws IllegalAccessException, IllegalArgumentException, IOException {
        License auth;
        AccessGuard.check(auth = LicenseReader.read(license, password));

        return auth.getEncryptionSpec();
    }
}

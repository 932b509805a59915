package com.rennevik.modeling.ml.cp.icp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennevik.util.Statistics;
import com.rennevik.modeling.commons.auth.InvalidLicenseException;
import com.rennevik.modeling.data.SparseFeature;
import com.rennevik.modeling.data.SparseFeatureImpl;
import com.rennevik.modeling.encryption.EncryptionDetector;
import com.rennevik.modeling.encryption.EncryptionSpecification;
import com.rennevik.modeling.io.DataSource;
import com.rennevik.modeling.ml.GradientResult;
import com.rennevik.modeling.ml.cp.nonconf.NonconfMeasureClassification;
import com.rennevik.modeling.ml.cp.nonconf.NonconfMeasureFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the classification ICPs: the per-class nonconformity lists and their I/O, the gradient,
 * and loading/saving (plain, compressed or encrypted) of the three parts of a model: the model
 * itself (base name), the nonconformity lists (".nonconf") and the measure (".nonconf.measure").
 */
public abstract class AbstractICPModel extends ICPSVMModel {

    private static final Logger logger = LoggerFactory.getLogger(AbstractICPModel.class);
    /**
     * Defaults to two, and nothing in this class changes it, which matches the two nonconformity
     * lists.
     */
    protected int numClasses = 2;
    protected int numObservations;
    protected NonconfMeasureClassification nonconfMeasure;
    protected List<List<Double>> alphas;

    public final int getNumClasses() {
        return numClasses;
    }

    public AbstractICPModel() {
        // Starts with the default measure and two empty per-class nonconformity lists, so the
        // model can be serialized before any calibration has run.
        this.nonconfMeasure = NonconfMeasureFactory.getDefaultClassification();
        // Exactly two lists, one per class, because writeAlphas and readAlphas handle indices 0
        // and 1 only.
        alphas = new ArrayList<>();
        alphas.add(new ArrayList<>());
        alphas.add(new ArrayList<>());
    }

    /**
     * The p-value of each class for the given object.
     */
    public abstract double[] predict(List<SparseFeature> features) throws IllegalAccessException, InvalidLicenseException;

    protected abstract void saveModel(OutputStream model, OutputStream alphas, OutputStream measure)
            throws IOException, IllegalAccessException;

    protected abstract void loadModel(InputStream model, InputStream alphas, InputStream measure)
            throws IOException, IllegalArgumentException;

    public abstract AbstractICPModel copy();

    public abstract Object getModel();

    /**
     * A new, untrained ICP with the same settings.
     */
    public AbstractICPModel createNew() {
        // Whether the result is untrained depends on how the subclass implements copy.
        return copy();
    }

    @Override
    public boolean isTrained() {
        // Trained means only that the subclass reports a non-null model. Calibration data in
        // alphas is not checked.
        return getModel() != null;
    }

    @Override
    public int getNumObservations() {
        return this.numObservations;
    }

    @Override
    public void setNumObservations(int n) {
        // Any value is stored, including zero or a negative count.
        this.numObservations = n;
    }

    public final NonconfMeasureClassification getNonconfMeasure() {
        return this.nonconfMeasure;
    }

    public final void setNonconfMeasure(NonconfMeasureClassification measure) {
        // This check runs only when assertions are enabled, and otherwise null is accepted.
        assert (measure != null);
        // Replacing the measure does not recompute the stored nonconformities.
        this.nonconfMeasure = measure;
    }

    /**
     * Writes exactly two lines, one JSON array per class (index 0 then 1), which is the layout
     * readAlphas expects. Closing the writer also closes the stream.
     */
    protected final void writeAlphas(OutputStream ncOut) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        // Convert each list to a JSON string and write it as one line to the stream
        BufferedWriter o = new BufferedWriter(new OutputStreamWriter(ncOut));
        StringWriter s1 = new StringWriter();
        // Only indices 0 and 1 are written. Fewer than two lists throws IndexOutOfBoundsException,
        // and any further lists are dropped without notice.
        mapper.writeValue(s1, this.alphas.get(0));
        o.write(s1.getBuffer().toString());
        o.newLine();

        StringWriter s2 = new StringWriter();
        mapper.writeValue(s2, this.alphas.get(1));
        o.write(s2.getBuffer().toString());
        o.newLine();
        // This also closes the caller's stream, so nothing more can be written to it afterwards.
        o.close();
        logger.debug("Wrote nonconformities to stream");
    }

    /**
     * Replaces the nonconformities with a fresh two-element list read from the first two lines.
     */
    @SuppressWarnings("unchecked")
    protected final void readAlphas(InputStream ncIn) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        // Each line of the stream holds one JSON list
        BufferedReader br = new BufferedReader(new InputStreamReader(ncIn));
        String line1 = br.readLine();
        String line2 = br.readLine();
        // The field is replaced before anything is parsed, so if either line fails to parse, the
        // model is left with an empty or one-element list rather than its previous
        // nonconformities.
        alphas = new ArrayList<>();
        // A missing line comes back from readLine as null and fails here. Values parse as Double
        // only when stored with a decimal point, as writeAlphas writes them. The cast is
        // unchecked, so any other number type surfaces later as a ClassCastException.
        List<Double> l = mapper.readValue(line1, ArrayList.class);
        alphas.add((List<Double>) l);

        l = mapper.readValue(line2, ArrayList.class);
        alphas.add((List<Double>) l);
        br.close();
        logger.debug("Loaded nonconformities from stream");
    }

    @Override
    public GradientResult calculateGradient(List<SparseFeature> instance) throws InvalidLicenseException, IllegalAccessException {
        // Uses the step size held by the superclass.
        return calculateGradient(instance, this.stepsize);
    }

    @Override
    public GradientResult calculateGradient(List<SparseFeature> instance, double h) throws InvalidLicenseException, IllegalAccessException {
        // The result has one entry per input feature, in the same order and with the same indices.
        // Features absent from the sparse list get no derivative.
        List<SparseFeature> gradient = new ArrayList<>(instance.size());

        // These unperturbed p-values are computed once, used as the baseline for every derivative,
        // and returned alongside the gradient.
        double[] pvalues = predict(instance);

        // Classification = class with the largest p-value
        int classification = 0;
        // Only indices 0 and 1 are compared, so this assumes binary classification. On a tie class
        // 0 is chosen.
        if (pvalues[1] > pvalues[0])
            classification = 1;

        if (logger.isTraceEnabled()) {
            logger.trace("Original features: " + instance);
            logger.trace("Gradient original largest pval: " + pvalues[classification]);
        }

        // Forward-difference gradient: each feature in turn is nudged by h, p-values are
        // recomputed, and the change in the chosen class's p-value is divided by h. For example, a
        // p-value going from 0.40 to 0.43 with h = 0.01 gives a derivative of 3.0. The caller's
        // list is changed in place during the loop and the original feature is put back
        // afterwards, but if predict throws midway, the perturbed value stays in the list.
        for (int i = 0; i < instance.size(); i++) {
            SparseFeature orig = instance.get(i);
            int idx = orig.getIndex();
            double val = orig.getValue();
            instance.set(i, new SparseFeatureImpl(idx, val + h));

            double[] timesPvalues = predict(instance);
            double x_timesPvalues = timesPvalues[classification];

            // A zero h gives a division by zero, so the result is NaN or infinite rather than an
            // exception.
            double derivative = (x_timesPvalues - pvalues[classification]) / h;
            // The derivative keeps the feature's original index, not its position in the list.
            gradient.add(new SparseFeatureImpl(idx, derivative));

            // Restoring the original object, not a copy, leaves the caller's list
            // element-for-element as it was on success.
            instance.set(i, orig);
        }

        return new GradientResult(gradient, pvalues);
    }

    @Override
    public void fromDataSource(DataSource jarFile, String modelName, EncryptionSpecification encryptionSpec) throws IOException, InvalidKeyException {
        // The model is stored as three sibling entries: the base name, name + ".nonconf" and name
        // + ".nonconf.measure". All three must exist, and they are opened before anything is read.
        if (!jarFile.hasEntry(modelName + ".nonconf.measure"))
            throw new IOException("There was no nonconformity measure in the model file, this model is binary incompatible with the current version of cpsign");
        // Try-with-resources closes whatever streams were already opened if a later one fails to
        // open, and closes all three if readModel throws.
        try (InputStream in = new BufferedInputStream(jarFile.getInputStream(modelName + ""));
             InputStream ncIn = new BufferedInputStream(jarFile.getInputStream(modelName + ".nonconf"));
             InputStream measureIn = new BufferedInputStream(jarFile.getInputStream(modelName + ".nonconf.measure"));
        ) {
            readModel(in, ncIn, measureIn, encryptionSpec);
        }
        // A null measure after reading means the measure could not be restored. Prediction then
        // needs setNonconfMeasure to be called first.
        if (this.nonconfMeasure == null) {
            logger.info("The model was trained using a custom nonconformity-measure, please set the nonconformity-measure again");
        }
    }

    @Override
    public void fromFiles(String modelFileName, EncryptionSpecification encryptionSpec) throws IOException, InvalidKeyException {
        // Only the main file is checked up front. A missing ".nonconf" or ".nonconf.measure" file
        // surfaces as the FileNotFoundException from the try block.
        File check = new File(modelFileName);
        // Only existence is checked, so this holds for any path that exists.
        if (!check.exists()) {
            logger.debug("There was no y-model file");
            throw new IOException("Could not load model from file, it is corrupted or not of any supported type");
        }
        try (InputStream in = new BufferedInputStream(new FileInputStream(modelFileName + ""));
             InputStream ncIn = new BufferedInputStream(new FileInputStream(modelFileName + ".nonconf"));
             InputStream measureIn = new BufferedInputStream(new FileInputStream(modelFileName + ".nonconf.measure"));
        ) {
            readModel(in, ncIn, measureIn, encryptionSpec);
        }
    }

    private void readModel(InputStream in, InputStream ncIn, InputStream measureIn, EncryptionSpecification encryptionSpec)
            throws IOException, InvalidKeyException {
        // The encryption check runs on the main stream only, and the same verdict is then
        // applied to the other two streams.
        boolean encrypted = EncryptionDetector.isEncrypted(in);
        // A missing key is reported before any stream is read past the encryption check.
        if (encrypted && encryptionSpec == null)
            throw new InvalidKeyException("The model is encrypted and you have not supplied a decryption key");

        if (encrypted) {
            try {
                this.loadModel(encryptionSpec.decryptStream(in), encryptionSpec.decryptStream(ncIn),
                        encryptionSpec.decryptStream(measureIn));
            } catch (IllegalArgumentException e) {
                logger.debug("The model was encrypted with a different key", e);
                throw new InvalidKeyException("The model is encrypted with a different key then the supplied one");
            }
        } else {
            // This branch handles both plain and compressed files, since each stream is unwrapped
            // on its own.
            this.loadModel(Statistics.unwrapStream(in), Statistics.unwrapStream(ncIn),
                    Statistics.unwrapStream(measureIn));
        }
    }

    @Override
    public void save(String filePath) throws IOException, IllegalAccessException {
        // All three files are created or truncated before anything is written. If a later one
        // cannot be opened, the earlier ones are left behind empty.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(filePath + ""));
             OutputStream ncOut = new BufferedOutputStream(new FileOutputStream(filePath + ".nonconf"));
             OutputStream measureOut = new BufferedOutputStream(new FileOutputStream(filePath + ".nonconf.measure"));
             ) {
            logger.debug("Saving model in plain text to file: " + filePath);
            this.saveModel(out, ncOut, measureOut);
        }
    }

    @Override
    public void saveCompressed(String filePath) throws IOException, IllegalAccessException {
        // Each of the three files is gzip-compressed separately. Loading detects this through
        // Statistics.unwrapStream on each stream.
        try (OutputStream out = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(filePath + "")));
             OutputStream ncOut = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(filePath + ".nonconf")));
             OutputStream measureOut = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(filePath + ".nonconf.measure")));
        ) {
            logger.debug("Saving model in compressed format to file: " + filePath);
            this.saveModel(out, ncOut, measureOut);
        }
    }

    @Override
    public void saveEncrypted(String filePath, EncryptionSpecification encryptionSpec) throws IOException, IllegalAccessException, InvalidKeyException {
        // Each stream is wrapped by the encryption spec on its own, and a null spec fails with
        // NullPointerException. The try-with-resources closes
        // only the inner streams, so the encrypting wrappers are finished by saveModel closing them.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(filePath + ""));
             OutputStream ncOut = new BufferedOutputStream(new FileOutputStream(filePath + ".nonconf"));
             OutputStream measureOut = new BufferedOutputStream(new FileOutputStream(filePath + ".nonconf.measure"));
        ) {
            logger.debug("Saving model in encrypted format to file: " + filePath);
            this.saveModel(encryptionSpec.encryptStream(out), encryptionSpec.encryptStream(ncOut), encryptionSpec.encryptStream(measureOut));
        }
    }
}

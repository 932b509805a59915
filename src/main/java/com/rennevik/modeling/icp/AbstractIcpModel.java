/*
 * Base for a two-class inductive conformal model that keeps one list of nonconformity scores per
 * class and a classification nonconformity measure, and stores them across three companion
 * streams: the base name, ".nonconf" and ".nonconf.measure". Subclasses supply the stream contents
 * through writeModel and readModel, and p-values through computePValues. The save methods wrap the
 * streams as plain, gzip or encrypted. The load methods check only the main stream for encryption,
 * then decrypt all three or pass each through ICPDataset.getUncompressedStream. calculateGradient
 * estimates, by forward differences on computePValues, how each present feature moves the winning
 * class's p-value.
 */
package com.rennevik.modeling.icp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennevik.modeling.DataSource;
import com.rennevik.modeling.GradientResult;
import com.rennevik.modeling.ICPDataset;
import com.rennevik.modeling.data.ISparseFeature;
import com.rennevik.modeling.data.SparseFeature;
import com.rennevik.modeling.encryption.BaseEncryptionSpec;
import com.rennevik.modeling.encryption.IEncryptionSpec;
import com.rennevik.modeling.nonconf.INonconfMeasureClassification;
import com.rennevik.modeling.nonconf.NonconfMeasureFactory;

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
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractIcpModel extends IICPSVMModel {

    private static final Logger logger = LoggerFactory.getLogger(AbstractIcpModel.class);
    /**
     * Fixed at two here. The nonconformity lists, their two-line serialization and the class
     * choice in calculateGradient all use only indices 0 and 1.
     */
    int numClasses = 2;
    protected int numObservations;
    INonconfMeasureClassification nonconfMeasureClassification;
    /**
     * Index is the class label. The constructor creates both lists empty, so writeNonconformities
     * can call get(0) and get(1) on a fresh model.
     */
    List<List<Double>> nonconformities;

    public final int getNumClasses() {
        return numClasses;
    }

    public AbstractIcpModel() {
        // fromJarFile logs a hint when this is null after readModel, so readModel can replace or
        // clear it.
        this.nonconfMeasureClassification = NonconfMeasureFactory.getDefaultClassification();
        nonconformities = new ArrayList<>();
        nonconformities.add(new ArrayList<>());
        nonconformities.add(new ArrayList<>());
    }

    @Override
    public int getNumObservations() {
        return this.numObservations;
    }

    @Override
    public void setNumObservations(int n) {
        this.numObservations = n;

    }

    public final INonconfMeasureClassification getNonconfMeasureClassification() {
        return this.nonconfMeasureClassification;
    }

    public final void setNonconfMeasureClassification(INonconfMeasureClassification measure) {
        // The check runs only when assertions are enabled.
        assert (measure != null);
        this.nonconfMeasureClassification = measure;
    }

    /**
     * Callers have already wrapped each stream for gzip or encryption as needed, so
     * implementations write the same raw form in every save mode.
     */
    abstract void writeModel(OutputStream out, OutputStream ncOut, OutputStream measureOut)
            throws IOException, IllegalAccessException;

    abstract void readModel(InputStream in, InputStream ncIn, InputStream measureIn)
            throws IOException;

    @Override
    public double getStepsize() {
        return this.stepsize;
    }

    @Override
    public void setStepsize(double stepsize) {
        this.stepsize = stepsize;
    }

    final void writeNonconformities(OutputStream ncOut) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        // Convert each list to a JSON string and write it as one line to the stream
        BufferedWriter o = new BufferedWriter(new OutputStreamWriter(ncOut));
        StringWriter s1 = new StringWriter();
        mapper.writeValue(s1, this.nonconformities.get(0));
        o.write(s1.getBuffer().toString());
        o.newLine();

        StringWriter s2 = new StringWriter();
        mapper.writeValue(s2, this.nonconformities.get(1));
        o.write(s2.getBuffer().toString());
        o.newLine();
        // Closing flushes both JSON lines and also closes ncOut underneath, so nothing more can be
        // written to ncOut after this call.
        o.close();
        logger.debug("Wrote nonconformities to stream");
    }

    final void readNonconformities(InputStream ncIn) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        // Each line of the stream holds one JSON list
        BufferedReader br = new BufferedReader(new InputStreamReader(ncIn));
        // Line one is class 0 and line two is class 1, the order writeNonconformities uses.
        String line1 = br.readLine();
        String line2 = br.readLine();
        // The whole field is replaced rather than filled, so any scores held before loading are
        // dropped.
        nonconformities = new ArrayList<>();
        List<Double> l = mapper.readValue(line1, ArrayList.class);
        nonconformities.add((List<Double>) l);

        l = mapper.readValue(line2, ArrayList.class);
        nonconformities.add((List<Double>) l);
        br.close();
        logger.debug("Loaded nonconformities from stream");
    }

    @Override
    public GradientResult calculateGradient(ISparseFeature[] instance) {
        // Uses the inherited stepsize field, which is set through setStepsize.
        return calculateGradient(instance, this.stepsize);
    }

    @Override
    public GradientResult calculateGradient(ISparseFeature[] instance, double h) {
        SparseFeature[] gradient = new SparseFeature[instance.length];

        // Baseline p-values are computed once and reused for every feature's difference.
        double[] pvalues = computePValues(instance);

        // Classification = class with the largest p-value
        int classification = 0;
        // Ties go to class 0. For example, {0.4, 0.4} gives classification 0.
        if (pvalues[1] > pvalues[0])
            classification = 1;

        if (logger.isTraceEnabled()) {
            logger.trace("Original features: "+ ICPDataset.featuresToString(instance));
            logger.trace("Gradient original largest pval: " + pvalues[classification]);
        }

        for (int i = 0; i < instance.length; i++) {
            ISparseFeature orig = instance[i];
            int idx = orig.getIndex();
            double val = instance[i].getValue();
            // The caller's array is changed in place while one feature at a time is shifted by h.
            // Indices absent from the sparse array are never perturbed and get no gradient entry.
            instance[i] = new SparseFeature(idx, val + h);


            double[] timesPvalues = computePValues(instance);
            double x_timesPvalues = timesPvalues[classification];

            // Forward difference. With h = 0.01 and the chosen class's p-value rising from 0.30 to
            // 0.32, the derivative is 2.0. A zero h divides by zero.
            double derivative = (x_timesPvalues - pvalues[classification]) / h;
            gradient[i] = new SparseFeature(instance[i].getIndex(), derivative);

            // Restores the value before the next feature is shifted, so each difference is taken
            // from the original point. The slot now holds a new SparseFeature with the same index
            // and value, not the caller's original object.
            instance[i] = new SparseFeature(idx, val);
        }

        return new GradientResult(gradient, classification);
    }

    public abstract AbstractIcpModel copy();

    @Override
    public void fromJarFile(DataSource jarFile, String modelName, IEncryptionSpec encryptionSpec) throws IOException, IllegalAccessException {
        // All three entries must exist. Any IOException raised in this block, including from
        // readModel, is rethrown below with the message about a missing measure.
        try (InputStream in = new BufferedInputStream(jarFile.getInputStream(modelName + ""));
             InputStream ncIn = new BufferedInputStream(jarFile.getInputStream(modelName + ".nonconf"));
             InputStream measureIn = new BufferedInputStream(jarFile.getInputStream(modelName + ".nonconf.measure"));
        ) {
            // Only the main entry is tested. The companion entries are then read the same way, so
            // all three must share one format and key.
            boolean encrypted = BaseEncryptionSpec.isEncrypted(in);
            if (encrypted && encryptionSpec == null)
                throw new IllegalAccessException("The model is encrypted and you have not supplied a decryption key");

            if (encrypted) {
                try {
                    this.readModel(encryptionSpec.decryptStream(in), encryptionSpec.decryptStream(ncIn),
                            encryptionSpec.decryptStream(measureIn));
                } catch (IllegalArgumentException e) {
                    logger.debug("The model was encrypted with a different key", e);
                    throw new IllegalAccessException("The model is encrypted with a different key then the supplied one");
                }
            } else {
                this.readModel(ICPDataset.getUncompressedStream(in), ICPDataset.getUncompressedStream(ncIn),
                        ICPDataset.getUncompressedStream(measureIn));
            }

        } catch (IOException e) {
            throw new IOException("There was no nonconformity measure in the model file, this model is binary incompatible with the current version of cpsign", e);
        }
        // A null measure after reading means it must be set with setNonconfMeasureClassification
        // before p-values can rely on it.
        if (this.nonconfMeasureClassification == null) {
            logger.info("The model was trained using a custom nonconformity-measure, please set the nonconformity-measure again");
        }
    }

    @Override
    public void fromFiles(String modelFileName, IEncryptionSpec encryptionSpec) throws IOException, IllegalAccessException {
        // Only the main file's existence is checked. A missing companion file surfaces as the
        // FileNotFoundException from its FileInputStream, without the rewrapping fromJarFile
        // applies.
        File check = new File(modelFileName);
        if (!check.exists()) {
            logger.debug("There was no y-model file");
            throw new IOException("Could not load model from file, it is corrupted or not of any supported type");
        }
        try (InputStream in = new BufferedInputStream(new FileInputStream(modelFileName + ""));
             InputStream ncIn = new BufferedInputStream(new FileInputStream(modelFileName + ".nonconf"));
             InputStream measureIn = new BufferedInputStream(new FileInputStream(modelFileName + ".nonconf.measure"));
        ) {
            boolean encrypted = BaseEncryptionSpec.isEncrypted(in);
            if (encrypted && encryptionSpec == null)
                throw new IllegalAccessException("The model is encrypted and you have not supplied a decryption key");

            if (encrypted) {
                try {
                    this.readModel(encryptionSpec.decryptStream(in), encryptionSpec.decryptStream(ncIn),
                            encryptionSpec.decryptStream(measureIn));
                } catch (IllegalArgumentException e) {
                    logger.debug("The model was encrypted with a different key", e);
                    throw new IllegalAccessException("The model is encrypted with a different key then the supplied one");
                }
            } else {
                this.readModel(ICPDataset.getUncompressedStream(in), ICPDataset.getUncompressedStream(ncIn),
                        ICPDataset.getUncompressedStream(measureIn));
            }

        }
    }

    @Override
    public void save(String filePath) throws IOException, IllegalAccessException {
        // The three files share the base path plus suffixes, and FileOutputStream truncates any
        // existing files.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(filePath + ""));
             OutputStream ncOut = new BufferedOutputStream(new FileOutputStream(filePath + ".nonconf"));
             OutputStream measureOut = new BufferedOutputStream(new FileOutputStream(filePath + ".nonconf.measure"));
             ) {
            logger.debug("Saving model in plain text to file: " + filePath);
            this.writeModel(out, ncOut, measureOut);

        }
    }

    @Override
    public void saveCompressed(String filePath) throws IOException, IllegalAccessException {
        // Each file gets its own gzip stream. Try-with-resources closes them in reverse order, and
        // closing each buffer also finishes its gzip trailer.
        try (OutputStream out = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(filePath + "")));
             OutputStream ncOut = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(filePath + ".nonconf")));
             OutputStream measureOut = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(filePath + ".nonconf.measure")));
        ) {
            logger.debug("Saving model in compressed format to file: " + filePath);
            this.writeModel(out, ncOut, measureOut);

        }
    }

    @Override
    public void saveEncrypted(String filePath, IEncryptionSpec encryptionSpec) throws IOException, IllegalAccessException {
        // The files are encrypted but not gzipped here. Loading detects encryption from the main
        // file only.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(filePath + ""));
             OutputStream ncOut = new BufferedOutputStream(new FileOutputStream(filePath + ".nonconf"));
             OutputStream measureOut = new BufferedOutputStream(new FileOutputStream(filePath + ".nonconf.measure"));
        ) {
            logger.debug("Saving model in encrypted format to file: " + filePath);
            this.writeModel(encryptionSpec.encryptStream(out), encryptionSpec.encryptStream(ncOut), encryptionSpec.encryptStream(measureOut));

        }
    }


    /**
     * Returns one p-value per class, indexed by label. calculateGradient calls it once, plus once
     * more for each feature, on the same mutable array.
     */
    public abstract double [] computePValues(ISparseFeature[] features);
}

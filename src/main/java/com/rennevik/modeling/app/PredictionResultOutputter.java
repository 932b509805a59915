package com.rennevik.modeling.app;

import com.rennevik.modeling.SignificantSignature;
import com.rennevik.modeling.icp.ICPRegressionResult;
import com.rennevik.modeling.io.chemwriter.SMILESWithPropertiesWriter;
import com.rennevik.modeling.util.MoleculeFormatter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.SDFWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for writing molecules from the predict and gensign commands.
 * <p></p>
 * Implementations:
 * <li>SdfOutputter - for molecules and properties in a valid SD-file format
 * <li>SmilesOutputter - for writing SMILES strings with their properties
 * <li>JsonOutputter - for writing predictions as JSON to the log
 * <li>GenSignOutputter - for writing generated signatures as JSON to the log
 */
public class PredictionResultOutputter {

    protected static final Logger logger = LoggerFactory.getLogger(PredictionResultOutputter.class);

    protected OutputStream outputStream;

    protected boolean writeToFile;

    protected boolean useMapProperties;

    /**
     * Incremented by the JSON, SMILES and SDF outputters after each molecule. The gensign
     * outputter leaves it at 0.
     */
    protected int moleculeCount = 0;

    /**
     * Only used as enclosing instance for the concrete outputters.
     */
    private PredictionResultOutputter(){
    }

    /**
     * Sets up the output stream.
     *
     * @param gzipOutput      true to gzip the outputstream.
     * @param fileName        the file to write or null for dump to console
     * @param propertyEndings the property endings to catch (or null).
     * @throws java.io.IOException on exception
     */
    private PredictionResultOutputter(
            boolean gzipOutput,
            File fileName,
            List<String> propertyEndings) throws IOException {


        List<String> outPropertyEndingsToUse = null;
        if (propertyEndings != null) {
            outPropertyEndingsToUse = new ArrayList<String>(propertyEndings);
        }

        // True for any non-null list, including an empty one.
        useMapProperties = propertyEndings != null;

        // With no file, output goes to System.out and the gzip flag is ignored. The JSON, gensign
        // and SMILES outputters only flush on close, so this stream stays open for them.
        if (fileName == null) {
            outputStream = System.out;
            writeToFile = false;
            return; // This one just dumps it somewhere!
        }

        if (gzipOutput) {
            // A failure to open the file is caught here too and reported with the gzip message,
            // without the original cause. The plain branch below lets the original exception
            // through.
            try {
                outputStream = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
            } catch (IOException e) {
                throw new IOException("Could not gzip the given stream");
            }
        } else {
            outputStream = new BufferedOutputStream(new FileOutputStream(fileName));

        }

    }

    /**
     * Get an outputter for the specified outputformat
     *
     * @param compressedOutput true to use a gzip-stream
     * @return an outputter for the format
     * @throws IOException on stream-exception
     */
    public static PredictionResultOutputter getInstance(
            File predictOutFile,
            boolean compressedOutput,
            OutputFormat outputFormat,
            List<String> smilesColumns,
            List<String> propertyEndings) throws IOException {


        // A null format throws NullPointerException at the switch. smilesColumns is used only by
        // the SMILES outputter.
        switch (outputFormat) {
            case SDF:
                // The outputters are inner classes, so each needs an enclosing instance. The
                // throwaway instance made here has a null stream. Inside the outputters,
                // outputStream names the inherited field set by super(...), not the enclosing
                // instance's field.
                return (new PredictionResultOutputter()).new SdfOutputter(predictOutFile, compressedOutput, propertyEndings);

            case JSON:
                return (new PredictionResultOutputter()).new JsonOutputter(predictOutFile, compressedOutput, propertyEndings);
            case SMILES:
                return (new PredictionResultOutputter()).new SmilesOutputter(predictOutFile, compressedOutput, smilesColumns, propertyEndings);
            default:
                throw new IllegalArgumentException("Given output format of faulty type");

        }

    }

    /**
     * Creates an outputter for JSON-format.
     *
     * @param jsonOutFile          the file (or null)
     * @param compressedJsonOutput true to gzip it
     * @param propertyEndings      the property endings to catch (or null)
     * @return an outputter
     * @throws java.io.IOException on exceptions
     */
    public static PredictionResultOutputter getJSONOutputter(
            File jsonOutFile,
            boolean compressedJsonOutput,
            List<String> propertyEndings) throws IOException {
        return (new PredictionResultOutputter()).new JsonOutputter(jsonOutFile, compressedJsonOutput, propertyEndings);
    }

    /**
     * This method creates an outputter for SMILES-format.
     *
     * @param smilesOutFile          the file or null if std out
     * @param compressedSmilesOutput if true the file gets gzipped
     * @return an instance
     * @throws java.io.IOException in case we can't create the outputstream
     */

    public static PredictionResultOutputter getSMILESOutputter(
            File smilesOutFile,
            boolean compressedSmilesOutput,
            List<String> smilesColumnNames, List<String> propertyEndings) throws IOException {
        return (new PredictionResultOutputter()).new SmilesOutputter(smilesOutFile, compressedSmilesOutput, smilesColumnNames, propertyEndings);
    }


    /**
     * Create a SDF outputter for printing molecules to files or std out.
     *
     * @param sdfOutFile          output file to write mols into, or null
     * @param compressedSdfOutput if the stream is gzipped
     * @return an instance ready to be used
     * @throws java.io.IOException if the output stream could not be created
     */
    public static PredictionResultOutputter getSDFOutputter(
            File sdfOutFile,
            boolean compressedSdfOutput,
            List<String> propertyEndings) throws IOException {
        return (new PredictionResultOutputter()).new SdfOutputter(sdfOutFile, compressedSdfOutput, propertyEndings);
    }

    public static PredictionResultOutputter getGenSignInstance(
            File predictOutFile,
            boolean compressedOutput,
            OutputFormat outputFormat,
            List<String> smilesColumns) throws IOException {

        // Only JSON has its own gensign outputter. Other formats use the predict outputters with
        // null property endings, so useMapProperties is false.
        if(outputFormat == OutputFormat.JSON)
            return (new PredictionResultOutputter()).new GenSignOutputter(predictOutFile,compressedOutput);

        else // Handle it just like a predict instance
            return getInstance(predictOutFile, compressedOutput, outputFormat, smilesColumns, null);

    }

    /**
     * Write a molecule out to the correct output.
     *
     * @param mol                 the molecule to write (and get calculated properties from).
     * @param molsPropertiesCatch optional properties to catch.
     * @throws java.io.IOException on IO-exception
     */
    public void writeMol(
            IAtomContainer mol,
            Map<String, Double> molsPropertiesCatch,
            SignificantSignature significantSignature,
            List<ICPRegressionResult> icpRegressionResults) throws IOException {

        // Base instances serve only as enclosing instances, so every outputter must override
        // writeMol and close.
        throw new RuntimeException("Should call any of the real outputting-instances!");
    }

    public void flush() throws IOException {

        outputStream.flush();

    }

    /**
     * Close this outputter properly.
     *
     * @throws java.io.IOException in case of IO-failure
     */
    public void close() throws IOException {

        throw new RuntimeException("Should call close on explicit classes");

    }

    public boolean isPrintingToSysOut() {
        return !this.writeToFile;
    }


    final class JsonOutputter extends PredictionResultOutputter {

        /**
         * Create a new Json-outputter.
         *
         * @param gzipOutput      if gzipped or not in file.
         * @param jsonOutFileName name of output file or null
         * @param propertiesNames property ending(s) to catch (or null)
         * @throws java.io.IOException if the file could not be accessed
         */

        public JsonOutputter(File jsonOutFileName, boolean gzipOutput, List<String> propertiesNames) throws IOException {
            super(gzipOutput, jsonOutFileName, propertiesNames);

        }

        private PrintWriter w;

        /**
         * Flush this stream.
         *
         * @throws java.io.IOException in case we can't flush the stream
         */
        @Override
        public final void flush() throws IOException {
            if (w != null) w.flush();
            else outputStream.flush();
        }

        /**
         * Logs the molecule and its results as JSON.
         *
         * @param mol                 molecule to add
         * @param molsPropertyCatches properties to catch
         * @throws java.io.IOException on exception
         */
        @Override
        public final void writeMol(
                IAtomContainer mol,
                Map<String, Double> molsPropertyCatches,
                SignificantSignature significantSignature,
                List<ICPRegressionResult> icpRegressionResults) throws IOException {
            // When property endings were given, the caught properties are formatted; otherwise the
            // regression results are. Either way the JSON goes to the logger at info level, not to
            // outputStream.
            if (this.useMapProperties) {

                logger.info(MoleculeFormatter.format(molsPropertyCatches, significantSignature, mol));
            }
            else {
                logger.info(MoleculeFormatter.format(icpRegressionResults, significantSignature, mol));
            }
            moleculeCount++;
        }

        /**
         * Flushes the stream, it is not closed.
         *
         * @throws java.io.IOException on exception
         */
        @Override
        public final void close() throws IOException {
            outputStream.flush();
        }


    }


    final class GenSignOutputter extends PredictionResultOutputter {

        /**
         * Create a new outputter for generated signatures in JSON.
         *
         * @param gzipOutput      if gzipped or not in file.
         * @param jsonOutFileName name of output file or null
         * @throws java.io.IOException if the file could not be accessed
         */

        public GenSignOutputter(File jsonOutFileName, boolean gzipOutput) throws IOException {
            super(gzipOutput, jsonOutFileName, (List<String>) null);

        }

        private PrintWriter w;

        /**
         * Flush this stream.
         *
         * @throws java.io.IOException in case we can't flush the stream
         */
        @Override
        public final void flush() throws IOException {
            if (w != null) w.flush();
            else outputStream.flush();
        }

        /**
         * Logs the molecule as JSON.
         *
         * @param mol                 molecule to add
         * @param molsPropertyCatches properties to catch
         * @throws java.io.IOException on exception
         */
        @Override
        public final void writeMol(
                IAtomContainer mol,
                Map<String, Double> molsPropertyCatches,
                SignificantSignature significantSignature,
                List<ICPRegressionResult> icpRegressionResults) throws IOException {

            // Only the molecule is formatted; the other arguments are ignored and moleculeCount is
            // not changed.
            logger.info(MoleculeFormatter.format(mol));

        }

        /**
         * Flushes the stream, it is not closed.
         *
         * @throws java.io.IOException on exception
         */
        @Override
        public final void close() throws IOException {
            outputStream.flush();
        }


    }

    final class SmilesOutputter extends PredictionResultOutputter {

        private SMILESWithPropertiesWriter w;

        /**
         * @param gzipSmilesOutput if output is to be gzipped or not
         * @param outputFileName   the output file or null
         * @throws java.io.IOException
         */
        public SmilesOutputter(
                File outputFileName,
                boolean gzipSmilesOutput,
                List<String> smilesColumnNames,
                List<String> pendingsForPropertiesToCatch) throws IOException {

            super(gzipSmilesOutput, outputFileName, pendingsForPropertiesToCatch);
            // Custom column names are used only when at least two are given. Null or a single name
            // falls back to the writer's other constructor.
            if ((smilesColumnNames != null) && smilesColumnNames.size() >= 2) {
                w = new SMILESWithPropertiesWriter(outputStream, smilesColumnNames);
            }
            else {
                w = new SMILESWithPropertiesWriter(outputStream);
            }
        }

        /**
         * Write a molecule and all its properties.
         *
         * @param mol                 the molecule.
         * @param molsPropertyCatches the properties to catch or null
         * @throws IOException on IO-exception
         */
        @Override
        public final void writeMol(
                IAtomContainer mol,
                Map<String, Double> molsPropertyCatches,
                SignificantSignature significantSignature,
                List<ICPRegressionResult> icpRegressionResults) throws IOException {
            w.writeSMILES(mol);

            // Send each molecule out as we go instead of keeping them in memory.
            w.flush();
            moleculeCount++;
        }

        /**
         * Flush the writer.
         */
        @Override
        public final void flush() {
            w.flush();
        }

        @Override
        public final void close() throws IOException {

            // The writer is flushed before the stream so its buffered text reaches the stream
            // first.
            w.flush();
            outputStream.flush();
            // A file stream is closed; System.out is left open
            if (outputStream != System.out) outputStream.close();
        }

    }

    /**
     * Outputs sdf-format with the properties of the molecules.
     */
    final class SdfOutputter extends PredictionResultOutputter {

        private SDFWriter sdfWriter;

        public SdfOutputter(
                File sdfOutFileName,
                boolean gzipSdfOutput,
                List<String> propertyEndings) throws IOException {
            super(gzipSdfOutput, sdfOutFileName, propertyEndings);

            sdfWriter = new SDFWriter(outputStream);
        }


        /**
         * Write a molecule in SDF-format to the stream.
         *
         * @param mol                 the molecule to write.
         * @param molsPropertyCatches the properties to catch
         * @throws java.io.IOException on IO-exceptions
         */
        @Override
        public final void writeMol(
                IAtomContainer mol,
                Map<String, Double> molsPropertyCatches,
                SignificantSignature significantSignature,
                List<ICPRegressionResult> icpRegressionResults) throws IOException {

            // getProperty also returns null when the title key is mapped to null. Removing the key
            // leaves no null-valued title entry for the writer.
            if (mol.getProperty("cdk:Title") == null) {
                mol.removeProperty("cdk:Title");
            }

            String pSMILES;
            // This renames the property on the caller's molecule, so mol still has the SMILES key
            // after the call.
            if ((pSMILES = (String) mol.getProperty("cpsign.smiles")) != null) {
                // Move the CPSign smiles property to a SMILES property
                mol.removeProperty("cpsign.smiles");
                mol.setProperty("SMILES", pSMILES);
            }

            try {
                sdfWriter.write(mol);
            } catch (CDKException e) {
                // The CDK cause is logged only at debug level; the IOException carries a fixed
                // message.
                logger.debug("CDK exception trying to write to SDFWriter", e);
                throw new IOException("Could not write mol to SDF-file");
            }


            // Counted only after a successful write.
            moleculeCount++;

        }

        /**
         * Close this outputter.
         *
         * @throws java.io.IOException on IO-errors
         */
        @Override
        public final void close() throws IOException {
            outputStream.flush();
            // Unlike the other outputters, close here also closes the writer instead of only
            // flushing.
            sdfWriter.close();
        }


    }

    public enum OutputFormat {
        SDF, SMILES, JSON
    }

}

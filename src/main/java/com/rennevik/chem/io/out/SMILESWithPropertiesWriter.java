/*
 * Writes molecules as tab-separated text: one header line, then one line per molecule with a
 * SMILES field followed by its property values. Given an explicit column list, the header is
 * written in the constructor. Otherwise columns stay empty until the first writeSMILES call, which
 * derives them from that molecule's property keys. Output is buffered, so callers must call flush
 * to get the text through; headerWritten, columns and numMolsWritten carry state across calls.
 */
package com.rennevik.chem.io.out;

import com.rennevik.util.Statistics;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes molecular structures in SMILES format, together with their properties.
 */
public class SMILESWithPropertiesWriter {

    private static final Logger LOG = LoggerFactory.getLogger(SMILESWithPropertiesWriter.class);


    private PrintWriter writer;

    private List<String> columns;
    private int numMolsWritten = 0;
    private boolean headerWritten = false;

    private SmilesGenerator smilesGenerator = new SmilesGenerator(1817);


    /**
     * Instantiates a writer that writes {@link IAtomContainer} objects as SMILES with the given property columns.
     *
     * @param outputStream the stream to write to
     * @param columns the columns to write, the first one holding the SMILES
     */
    public SMILESWithPropertiesWriter(OutputStream outputStream, List<String> columns) {
        // OutputStreamWriter uses the platform default charset here.
        this(new BufferedWriter(new OutputStreamWriter(outputStream)), columns);
    }

    public SMILESWithPropertiesWriter(Writer abstractWriter, List<String> columns) {
        // Rejected before any output, so an invalid call writes nothing to the stream.
        if (columns == null || columns.isEmpty()) {
            throw new IllegalArgumentException("List of columns cannot be empty!");
        }

        // An existing BufferedWriter is reused so that a second buffering layer is not stacked on
        // it.
        if (abstractWriter instanceof BufferedWriter) {
            this.writer = new PrintWriter((BufferedWriter) abstractWriter);
        } else {
            this.writer = new PrintWriter(new BufferedWriter(abstractWriter));
        }
        this.columns = columns;

        // Writing the header here sets headerWritten, so writeSMILES keeps this column list and
        // never derives one from a molecule.
        writeHeader();
    }

    /**
     * Instantiates a writer that writes {@link IAtomContainer} objects as SMILES; the columns
     * are taken from the properties of the first molecule written.
     *
     * @param outputStream the stream to write to
     */
    public SMILESWithPropertiesWriter(OutputStream outputStream) {
        this(new BufferedWriter(new OutputStreamWriter(outputStream)));
    }

    public SMILESWithPropertiesWriter(Writer abstractWriter) {
        if (abstractWriter instanceof BufferedWriter) {
            this.writer = new PrintWriter((BufferedWriter) abstractWriter);
        } else {
            this.writer = new PrintWriter(new BufferedWriter(abstractWriter));
        }
        // Placeholder only; writeSMILES replaces it on the first call.
        this.columns = new ArrayList<>();
    }

    public int getNumMolsWritten() {
        return numMolsWritten;
    }

    private void writeHeader() {
        StringBuilder header = new StringBuilder();
        // All columns but the last are followed by a tab, and the last is appended bare, so
        // [SMILES, name, logP] gives "SMILES\tname\tlogP" with no trailing tab.
        for (int i = 0; i < columns.size() - 1; i++) {
            if (columns.get(i).equals("SMILES")) {
                header.append("SMILES" + "\t");
            } else {
                header.append(columns.get(i) + "\t");
            }
        }
        if (columns.size() > 0) {
            header.append(columns.get(columns.size() - 1));
        }

        LOG.debug("Header in SMILES file: " + header.toString());
        headerWritten = true;
        writer.println(header.toString());
    }

    /**
     * Nothing reaches the underlying stream until this is called or the buffer fills.
     */
    public void flush() {
        writer.flush();
    }

    /**
     * Writes the molecule as one SMILES line followed by its property columns.
     *
     * @param molecule the molecule to write
     */
    public void writeSMILES(IAtomContainer molecule) {
        // Only the first molecule decides the columns. Properties that later molecules add are
        // ignored, and missing ones become empty fields.
        if (!this.headerWritten) {
            this.columns = new ArrayList<>();
            // A copy is taken so that the removals below leave the molecule's own property map
            // untouched.
            Set<String> properties = new HashSet(molecule.getProperties().keySet());
            columns.add("SMILES");
            properties.remove("SMILES");
            // cdk:Title is dropped only when its stored value is null.
            if (molecule.getProperty("cdk:Title") == null) {
                properties.remove("cdk:Title");
            }
            // HashSet iteration order is unspecified, so the order of the property columns is not
            // fixed between runs.
            for (Object property : properties) {
                columns.add((String) property);
            }
            this.writeHeader();
        }

        String smilesStr = null;
        // The first column's name is used as the property key for a precomputed SMILES. A
        // generated SMILES is used only when that property is null or empty.
        if ((smilesStr = (String) molecule.getProperty(this.columns.get(0))) == null || smilesStr.isEmpty()) {
            // If generation throws CDKException, the SMILES field is left empty and the rest of
            // the line is still written.
            try {
                String smilesCdk = smilesGenerator.create(molecule);
                smilesStr = smilesCdk;
                writer.print(smilesStr);
            } catch (CDKException e) {
            }
        } else {
            writer.print(smilesStr);
        }

        // Each column gets a leading tab even when its value is null, so every line has as many
        // fields as the header.
        for (int i = 1; i < columns.size(); i++) {
            Object value;
            if ((value = molecule.getProperty(this.columns.get(i))) == null) {
                writer.print("\t");
            } else if (value instanceof double[]) {
                // Arrays are formatted with Statistics.format, because printing them directly
                // would give only the object identity.
                writer.print("\t" + Statistics.format((double[]) value));
            } else if (value instanceof int[]) {
                writer.print("\t" + Statistics.format((int[]) value));
            } else {
                writer.print("\t" + value);
            }
        }

        writer.println();
        // The count includes lines whose SMILES field was left empty.
        numMolsWritten++;
    }
}

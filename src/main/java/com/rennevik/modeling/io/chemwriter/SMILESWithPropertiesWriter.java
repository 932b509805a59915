/*
 * Writes molecules as tab-separated rows, one row per molecule, under a header row of column
 * names. The first column holds a SMILES string, taken from the molecule property named by the
 * first column or generated by CDK when that property is absent or empty; the remaining columns
 * hold the molecule's property values. Constructors given a column list write the header at once,
 * while the others wait for the first writeSMILES call, which derives the columns from that
 * molecule's property keys. Output is buffered in a PrintWriter, so flush must be called for rows
 * to reach the underlying stream.
 */
package com.rennevik.modeling.io.chemwriter;

import com.rennevik.modeling.ICPDataset;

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
 * Opinionated SMILES writer
 * <p>
 * Not thread safe
 */
public class SMILESWithPropertiesWriter {

    private static final Logger log = LoggerFactory.getLogger(SMILESWithPropertiesWriter.class);
    /**
     * Column order for every row; writeSMILES always reads index 0 as the SMILES property,
     * whatever its name.
     */
    private List<String> cols;
    private PrintWriter out;
    private int molswritten = 0;
    /**
     * Set by writeHeader; while false, the next writeSMILES rebuilds cols from that molecule
     * before writing.
     */
    private boolean headerwritten = false;

    private SmilesGenerator smilesGen = new SmilesGenerator();


    /**
     * The stream is wrapped with the platform default charset.
     */
    public SMILESWithPropertiesWriter(OutputStream writer, List<String> c) {
        this(new BufferedWriter(new OutputStreamWriter(writer)), c);
    }

    public SMILESWithPropertiesWriter(Writer writer, List<String> c) {
        if (c == null || c.isEmpty()) {
            throw new IllegalArgumentException("List of columns cannot be empty!");
        }


        if (writer instanceof BufferedWriter)
            out = new PrintWriter((BufferedWriter) writer);
        else
            out = new PrintWriter(new BufferedWriter(writer));

        // The given list is stored as is, so later changes to it alter the columns of later rows.
        cols = c;
        writeHeader();
    }


    public SMILESWithPropertiesWriter(OutputStream writer) {
        this(new BufferedWriter(new OutputStreamWriter(writer)));
    }

    public SMILESWithPropertiesWriter(Writer writer) {
        if (writer instanceof BufferedWriter)
            out = new PrintWriter((BufferedWriter) writer);
        else
            out = new PrintWriter(new BufferedWriter(writer));

        // Stays empty until the first molecule supplies the columns.
        cols = new ArrayList<>();
    }

    public int getNumMolsWritten() {
        return molswritten;
    }


    private void writeHeader() {

        StringBuilder sb = new StringBuilder();
        // Each name but the last is followed by a tab, so the header has no trailing tab.
        for (int i = 0; i < cols.size() - 1; i++) {
            if (cols.get(i).equals("cpsign.smiles")) {
                sb.append("SMILES\t");
            } else {
                sb.append(cols.get(i) + "\t");
            }
        }

        if (cols.size() > 0) {
            sb.append(cols.get(cols.size() - 1));
        }

        log.debug("Header in SMILES file: " + sb.toString());

        headerwritten = true;
        out.println(sb.toString());
    }


    /**
     * Flushes the underlying stream writer.
     */
    public void flush() {
        out.flush();
    }


    public void writeSMILES(IAtomContainer mm) {

        if (!headerwritten) {
            //Rebuild the column headers
            cols = new ArrayList<>();
            // Copies the keys so that the removals below act on the copy.
            Set keys = new HashSet(mm.getProperties().keySet());
            // SMILES always comes first; the remaining keys follow in the HashSet's iteration
            // order, which is unspecified.
            cols.add("cpsign.smiles");
            keys.remove("cpsign.smiles");
            // A title key is dropped only when its value is null, so a title that is present
            // becomes a column.
            if (mm.getProperty("cdk:Title") == null) {
                keys.remove("cdk:Title");
            }
            for (Object key : keys) {
                cols.add((String) key);
            }
            writeHeader();
        }

        String smistr;
        // Example: with columns [cpsign.smiles, activity] and a molecule without a cpsign.smiles
        // property, the SMILES is generated and an activity of 1.5 gives the row "<generated
        // smiles>\t1.5".
        if ((smistr = (String) mm.getProperty(cols.get(0))) != null && !smistr.isEmpty()) {
            out.print(smistr);
        } else {
            try {
                smistr = smilesGen.create(mm);
                out.print(smistr);
            } catch (CDKException ex) {

            }
        }

        for (int i = 1; i < cols.size(); i++) {
            Object prop;
            // Each later column starts with a tab, so a missing property still leaves an empty
            // field and keeps the columns aligned with the header.
            if ((prop = mm.getProperty(cols.get(i))) == null) {
                out.print("\t");

            } else if (prop instanceof double[]) {
                // Arrays go through the dataset formatters because an array's own toString prints
                // only its type and hash code.
                out.print("\t" + ICPDataset.doubleArrayToString((double[]) prop));
            } else if (prop instanceof int[]) {
                out.print("\t" + ICPDataset.intArrayToString((int[]) prop));
            } else {
                out.print("\t" + prop);
            }

        }
        out.println();
        molswritten++;
    }


}

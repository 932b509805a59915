/*
 * Generates molecular signatures from `signatureStartHeight` to `signatureEndHeight` and writes
 * each molecule, with the signatures stored as a property, through the shared results writer. A
 * molecule given with `--smiles` and the molecules in `--predictfile` are both handled when both
 * are present, in that order and to the same writer. File molecules are prepared before
 * generation, and one that fails with a `CDKException` is logged and skipped. The command fails if
 * no file molecule could be written.
 */
package com.rennevik.modeling.app.cli2;

import com.rennevik.modeling.utils.ArgFileExpander;
import com.rennevik.modeling.utils.AtomContainerPreparer;
import com.rennevik.modeling.utils.SignatureExtractor;
import com.rennevik.modeling.io.chemreader.ChemFileParserUtils;
import com.rennevik.modeling.io.chemreader.MolReaderFactory;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenSignCommand extends AppResources {
    private static final Logger logger = LoggerFactory.getLogger(GenSignCommand.class);

    static void run() throws CDKException, IOException, CloneNotSupportedException {
        if (!license.isStandardOrPro()) {
            ErrorReporter.fail("Need a valid Standard or PRO License for running gensign commande");
        }

        if (smiles == null && predictFile == null) {
            ErrorReporter.fail("Missing parameter -smiles or -p [--predictfile]");
        }

        // The writer has to be set up before either branch writes to it, and it is closed once at
        // the end.
        initResultsWriter();

        int numPredicted = 0;
        logger.info("\nStarting signature generation..");


        if (smiles != null) { // generating signatures for the given SMILES molecule
            try {
                IAtomContainer mol = ChemFileParserUtils.parseSMILES(smiles);
                List<String> signatures = SignatureExtractor.generateSignatures(mol, signatureStartHeight, signatureEndHeight);

                mol.setProperty("Generated Signatures", signatures);
                resultsWriter.writeMol(mol, null, null, null);
                resultsWriter.flush();
                // Errors for the `--smiles` molecule are only logged, so the predict file is still
                // processed afterwards.
                numPredicted = 0;
            } catch (Exception e) {
                logger.debug("Exception for --smiles molecule", e);
                logger.error("Error generating signatures for -sm [--smiles] molecule: " + e.getMessage());
            }
        }

        if (predictFile != null) { // generating signatures for the molecules in the predict file
            int totalInFile = 0;
            try {
                // If counting fails with an `IllegalArgumentException`, `totalInFile` stays 0 and
                // the progress interval below stays at 100.
                totalInFile = ChemFileParserUtils.countNumMolecules(ArgFileExpander.getURI(predictFile));
            } catch (IllegalArgumentException iae) {
                logger.debug("Could not parse the predictFile", iae);
                ErrorReporter.fail("Could not read from -p [--predictfile]");
            }

            // Sets the progress logging step: up to 10,000 molecules it is every 100, so 50,000
            // gives every 1,000 and 200,000 gives every 10,000.
            int hundreds = 100;
            if (totalInFile > 10000) hundreds = 1000;
            if (totalInFile > 100000) hundreds = 10000;

            Iterator<IAtomContainer> mols = MolReaderFactory.getIterator(predictFile);
            boolean anyGen = false;
            while (mols.hasNext()) {
                try {
                    IAtomContainer mol = mols.next();
                    AtomContainerPreparer.prepare(mol);
                    List<String> signatures = SignatureExtractor.generateSignatures(mol, signatureStartHeight, signatureEndHeight);
                    mol.setProperty("Generated Signatures", signatures);
                    // for Sdf files we'll remove some unneccessary properties
                    if (mol.getProperty(
                            "cdk:Remark") != null)
                        mol.removeProperty("cdk:Remark");
                    resultsWriter.writeMol(mol, null, null, null);
                    resultsWriter.flush();
                    anyGen = true;

                    numPredicted++;
                    // Progress lines are skipped when results go to standard output, so they do
                    // not mix with the written molecules.
                    if (!resultsWriter.isPrintingToSysOut() && numPredicted % hundreds == 0) {
                        logger.info(
                                " - Generated signatures for " + numPredicted + "/" + (totalInFile) + " molecules");
                    }
                } catch (CDKException ce) {
                    logger.debug("Problem calculating signatures: ", ce);
                    logger.error("Error predicting molecule in ChemFile: " + ce.getMessage());

                }
            }
            // `anyGen` stays false when every molecule in the file failed or the file yielded
            // none.
            if (!anyGen) {
                ErrorReporter.failWithUsage("No valid molecules could be detected in -p [--predictfile] " + predictFile, null);
            }
        }
        resultsWriter.close();

        logger.info("Finished Signature Generation\n");
    }
}

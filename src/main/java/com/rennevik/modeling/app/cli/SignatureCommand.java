/*
 * Generates molecular signatures for one SMILES string, every molecule in a predict file, or both,
 * and writes each molecule through the shared results outputter. When InChI output is requested,
 * each molecule also gets InChI and InChIKey properties. The generator, flags, input locations,
 * height range and outputter are all shared fields inherited from CliSettings. run checks the
 * license and arguments, sets up the outputter, processes the molecules and then closes the
 * outputter. processMolecule depends on that setup having been done first.
 */
package com.rennevik.modeling.app.cli;

import com.rennevik.modeling.app.ExitCode;
import com.rennevik.modeling.app.output.ErrorReporter;
import com.rennevik.modeling.app.output.ResultsHandler;
import com.rennevik.modeling.cheminf.signatures.SignaturesGeneratorStandard;
import com.rennevik.modeling.commons.FileUtils2;
import com.rennevik.modeling.commons.MoleculePreparer;
import com.rennevik.modeling.io.chemreader.ChemFileParserUtils;
import com.rennevik.modeling.io.chemreader.MolReaderFactory;

import java.io.IOException;
import java.util.Iterator;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.inchi.InChIGenerator;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler and Command Line Interface for Signature command
 */
public class SignatureCommand extends CliSettings {
    private static final Logger log = LoggerFactory.getLogger(SignatureCommand.class);
    /**
     * Assigned in run only when printInChI is set, and processMolecule reads it under the same
     * check, so it is set whenever it is used.
     */
    private static InChIGeneratorFactory inChIFactory = null;

    static void run() throws CDKException, IOException, CloneNotSupportedException {
        // A generator that is already configured is kept; the standard one is only a default.
        if (signaturesGenerator == null)
            signaturesGenerator = new SignaturesGeneratorStandard();

        if (printInChI) {
            try {
                inChIFactory = InChIGeneratorFactory.getInstance();
            } catch (Exception ex) {
                log.debug("Could not instantiate the InChIGeneratorFactory", ex);
                ErrorReporter.exitWithError("InChI cannot be generated, please contact Acme Labs or run without this command", ExitCode.PROGRAM_ERROR);
            }
        }
        if (!license.isStandardOrPro())
            ErrorReporter.exitWithError("Need a valid Standard or PRO License for running gensign commande", ExitCode.MISSING_PERMISSIONS);

        if (smiles == null && predictUri == null)
            ErrorReporter.exitWithError("Missing parameter -sm [--smiles] or -p [--predictfile]", ExitCode.FAULTY_ARGS);

        // Initialize the results outputter
        initOutputter();

        // Counts successes from both the SMILES and the file, so the file progress count also
        // includes a successful SMILES molecule.
        int valid = 0; //counts possible valid molecules
        log.info("\nStarting signature generation..");

        if (smiles != null) {// single mode
            // Any exception is caught here, so a bad SMILES is logged and the predict file is
            // still processed.
            try {
                IAtomContainer mol = ChemFileParserUtils.parseSMILES(smiles);
                processMolecule(mol);
                valid++;
            } catch (Exception ex) {
                log.debug("Exception for --smiles molecule", ex);
                log.error("Error generating signatures for -sm [--smiles] molecule: " + ex.getMessage());
            }
        }

        if (predictUri != null) {
            // Stays 0 if counting fails, in which case progress lines would show a total of 0.
            int numMolecules = 0; //in case mdl parse fails
            try {
                numMolecules = ChemFileParserUtils.countNumMolecules(FileUtils2.getInputStream(predictUri));
            } catch (IllegalArgumentException ex) {
                log.debug("Could not parse the predictFile", ex);
                ErrorReporter.exitWithError("Could not read from -p [--predictfile]", ExitCode.FAULTY_ARGS);
            }
            // Progress interval grows with file size: 5,000 molecules gives every 100th, 50,000
            // gives every 1,000th and 200,000 gives every 10,000th.
            int chunkSize = 100;
            if (numMolecules > 10000)
                chunkSize = 1000;
            if (numMolecules > 100000)
                chunkSize = 10000;
            Iterator<?> molIterator = MolReaderFactory.getIterator(predictUri);
            // only molecules from the predict file count here
            boolean foundValidInFile = false;
            while (molIterator.hasNext()) {
                try {
                    // Only CDKException is skipped per molecule; an IOException from writing, or
                    // any other exception, leaves run.
                    IAtomContainer mol = (IAtomContainer) molIterator.next();
                    processMolecule(mol);
                    // A separate flag is needed because valid may already be 1 from the SMILES
                    // molecule.
                    foundValidInFile = true;
                    valid++;
                    // This is to keep the user informed of status.
                    // However, we cannot do this if the output is sent to SYS_OUT
                    if (!resultsOutputter.isPrintingToSysOut() && (valid % chunkSize == 0))
                        log.info(" - Generated signatures for " + valid + "/" + numMolecules + " molecules");
                } catch (CDKException ex) {
                    log.debug("Problem calculating signatures: ", ex);
                    log.error("Error predicting molecule in ChemFile: " + ex.getMessage());
                }
            }

            // Applies even if the SMILES molecule succeeded, since only file molecules set the
            // flag.
            if (!foundValidInFile)
                ErrorReporter.exitWithError("No valid molecules could be detected in -p [--predictfile] " + predictUri, null);
        }

        resultsOutputter.close();
        log.info("Finished Signature Generation\n");
    }

    /**
     * Needs initOutputter to have run and signaturesGenerator to be set, both of which run does
     * first.
     */
    private static void processMolecule(IAtomContainer mol) throws CDKException, IOException {
        // Preparation mutates the molecule before signatures and InChI are computed from it.
        MoleculePreparer.prepare(mol);
        ResultsHandler res = new ResultsHandler();
        res.setGeneratedSignatures(signaturesGenerator.generateSignatures(mol, signMinHeight.intValue(), signMaxHeight.intValue()));
        if (printInChI) {
            InChIGenerator gen = inChIFactory.getInChIGenerator(mol);
            mol.setProperty("InChI", gen.getInchi());
            mol.setProperty("InChIKey", gen.getInchiKey());
        }
        resultsOutputter.writeMol(mol, res);
        // Flushing after each molecule lets output appear progressively, including on standard
        // output.
        resultsOutputter.flush();
    }
}

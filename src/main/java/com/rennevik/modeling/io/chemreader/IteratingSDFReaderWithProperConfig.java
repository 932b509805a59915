package com.rennevik.modeling.io.chemreader;

import com.rennevik.modeling.commons.MoleculePreparer;

import java.io.InputStream;
import java.util.NoSuchElementException;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.io.iterator.IteratingSDFReader;

/**
 * An SDFReader that skips molecules that cannot be prepared, instead of
 * throwing exceptions because of errors in file.
 */
public class IteratingSDFReaderWithProperConfig extends IteratingSDFReader {
	
    /**
     * Look-ahead buffer: holds a prepared molecule that hasNext found but next has not returned
     * yet; null means nothing is buffered.
     */
    private IAtomContainer currentMolecule;

    public IteratingSDFReaderWithProperConfig(InputStream in, IChemObjectBuilder builder) {
        super(in, builder);
    }

    public IteratingSDFReaderWithProperConfig(InputStream in, IChemObjectBuilder builder, boolean skip) {
        super(in, builder, skip);
    }

    @Override
    public IAtomContainer next() {
        // hasNext fills the buffer, so next works without a prior hasNext call.
        if (hasNext()) {
            IAtomContainer result = currentMolecule;
            currentMolecule = null;
            return result;
        } else {
            throw new NoSuchElementException("No more molecules");
        }
    }

    @Override
    public boolean hasNext() {
        if (currentMolecule != null) {
            return true;
        }
        // after skipInvalid(), currentMolecule == null means file has ended
        skipInvalid();
        return (currentMolecule != null);
    }

    private void skipInvalid() {
        boolean readNext = true;
        while (readNext) {
            currentMolecule = null;
            if(super.hasNext()) {
                currentMolecule = super.next();
            } else { // file is finished
                readNext = false;
                continue;
            }
            try {
                // This throws if the molecule cannot be prepared
                MoleculePreparer.prepare(currentMolecule);
                readNext = false;
            } catch (Exception exception) {
                currentMolecule = null;
            }
        }
    }
}

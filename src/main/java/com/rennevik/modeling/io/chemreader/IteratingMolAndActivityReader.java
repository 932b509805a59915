package com.rennevik.modeling.io.chemreader;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.javatuples.Pair;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.iterator.IteratingSDFReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Iterates the molecules of a chem file together with their activity, read from the named
 * property. For classification (class labels given) the activity is the index of the molecule's
 * label in the label list (0.0, 1.0, ...); for regression it is the parsed number. Molecules with
 * no property, an unknown label or a value that is not a number are counted and skipped.
 */
public class IteratingMolAndActivityReader implements Iterator<Pair<IAtomContainer, Double>> {

	private static final Logger logger = LoggerFactory.getLogger(IteratingMolAndActivityReader.class);

	private final Iterator<IAtomContainer> molIterator;
	private final String propertyNameForActivity;
	private final List<String> classificationLabels;

	private Pair<IAtomContainer, Double> next;
	private int molsSkippedDueToMissingActivity = 0;
	private int molsWithNumberFormatException = 0;

	public IteratingMolAndActivityReader(Iterator<IAtomContainer> molIterator, String propertyNameForActivity, List<String> classificationLabels) {
		this.molIterator = molIterator;
		this.propertyNameForActivity = propertyNameForActivity;
		this.classificationLabels = classificationLabels;
	}

	@Override
	public boolean hasNext() {
		// Buffers at most one pair; once next is set, further hasNext calls read nothing more from
		// the underlying iterator.
		while (next == null && molIterator.hasNext()) {
			IAtomContainer mol = molIterator.next();
			Object property = mol.getProperty(propertyNameForActivity);
			// A blank or whitespace-only value counts as missing, just like an absent property.
			if (property == null || property.toString().trim().isEmpty()) {
				molsSkippedDueToMissingActivity++;
				continue;
			}
			String value = property.toString().trim();
			if (isClassification()) {
				// The match is exact and case-sensitive on the trimmed value; with duplicate
				// labels the first index wins.
				int index = classificationLabels.indexOf(value);
				if (index < 0) {
					logger.debug("Skipped molecule with unknown class label '{}'", value);
					molsSkippedDueToMissingActivity++;
					continue;
				}
				next = Pair.with(mol, (double) index);
			} else {
				try {
					next = Pair.with(mol, Double.parseDouble(value));
				} catch (NumberFormatException e) {
					logger.debug("Skipped molecule with non-numeric activity '{}'", value);
					// The molecule is dropped: next stays null, so the loop goes on to the
					// following molecule.
					molsWithNumberFormatException++;
				}
			}
		}
		return next != null;
	}

	@Override
	public Pair<IAtomContainer, Double> next() {
		if (!hasNext())
			throw new NoSuchElementException();
		Pair<IAtomContainer, Double> current = next;
		// Cleared so the next hasNext call reads ahead instead of returning this pair again.
		next = null;
		return current;
	}

	public boolean getIsSDFile() {
		return molIterator instanceof IteratingSDFReader;
	}

	public boolean getIsSMILESFile() {
		return molIterator instanceof IteratingSMILESWithPropertiesReader;
	}

	public boolean isClassification() {
		// Only null means regression; an empty list is classification in which every label is
		// unknown.
		return classificationLabels != null;
	}

	public int getMolsSkippedDueToMissingActivity() {
		return molsSkippedDueToMissingActivity;
	}

	public int getMolsWithNumberFormatException() {
		return molsWithNumberFormatException;
	}

	public String getPropertyNameForActivity() {
		return propertyNameForActivity;
	}

	public List<String> getClassificationLabels() {
		return classificationLabels;
	}
}

/*
 * Builds SignaturesProblem data sets from the SMILES and SDF resources through MolReaderFactory
 * iterators. It checks how many records are kept and how many are skipped, along with the label
 * frequencies, the largest regression value and that both file formats give the same signatures.
 * It also checks that asking for a label with no records is refused. The test licence is set once
 * before all tests.
 */
package com.rennevik.modeling.cheminf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rennevik.modeling.io.chemreader.IteratingMolAndActivityReader;
import com.rennevik.modeling.io.chemreader.MolReaderFactory;
import com.rennevik.modeling.ml.TestData;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class SignaturesProblemTest {

	/**
	 * SignaturesCPTest indexes the p-value array in this order, so it must stay hydrophilic first.
	 */
	static final List<String> LABELS = Arrays.asList("hydrophilic", "lipophilic");

	/**
	 * Resolves a file under /chem on the test classpath; getResource gives null for a missing
	 * file, so the call then ends in a NullPointerException.
	 */
	static URI resource(String name) throws Exception {
		return SignaturesProblemTest.class.getResource("/chem/" + name).toURI();
	}

	@BeforeAll
	public static void license() throws Exception {
		TestData.license();
	}

	@Test
	public void problemFromChemFiles() throws Exception {
		// classification from the SMILES file: one unknown and one missing label are counted and skipped
		IteratingMolAndActivityReader reader = MolReaderFactory.getIteratorWithActivity(resource("molecules.smi"), "class", LABELS);
		SignaturesProblem classification = new SignaturesProblem();
		classification.fromMolsIterator(reader);
		assertTrue(reader.getIsSMILESFile());
		assertEquals(2, reader.getMolsSkippedDueToMissingActivity());
		// 42 records remain after skipping, split 20 and 22 over the two numeric labels, which
		// together make all 42.
		assertEquals(42, classification.getDataset().size());
		Map<Double, Integer> freq = classification.getDataset().getLabelFrequencies();
		assertEquals(20, freq.get(0.0));
		assertEquals(22, freq.get(1.0));
		// Over 100 distinct signatures are collected across all the molecules.
		assertTrue(classification.getSignatures().size() > 100);

		// regression from the SDF file: one missing value and one that is no number are counted and skipped
		reader = MolReaderFactory.getIteratorWithActivity(resource("molecules.sdf"), "logP", null);
		SignaturesProblem regression = new SignaturesProblem();
		regression.fromMolsIterator(reader);
		assertTrue(reader.getIsSDFile());
		assertEquals(1, reader.getMolsSkippedDueToMissingActivity());
		assertEquals(1, reader.getMolsWithNumberFormatException());
		assertEquals(42, regression.getDataset().size());
		// 7.57 is the largest logP left after the skipped records.
		assertEquals(7.57, regression.getDataset().getRecords().stream().mapToDouble(r -> r.getLabel()).max().getAsDouble(), 1e-9);
		// the same molecules give the same signatures, whatever the file format
		SignaturesProblem fromSdf = new SignaturesProblem();
		// The SDF is read again with the class column so its signature set can be compared with
		// the one from the SMILES file.
		fromSdf.fromMolsIterator(MolReaderFactory.getIteratorWithActivity(resource("molecules.sdf"), "class", LABELS));
		assertEquals(classification.getSignatures(), fromSdf.getSignatures());
	}

	@Test
	public void everyLabelMustHaveRecords() throws Exception {
		SignaturesProblem problem = new SignaturesProblem();
		// A third label that no record carries makes fromChemFile throw, and the message must name
		// that label in quotes.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> problem.fromChemFile(
				resource("molecules.smi"), "class", Arrays.asList("hydrophilic", "lipophilic", "amphiphilic")));
		assertTrue(e.getMessage().contains("'amphiphilic'"), e.getMessage());
	}
}

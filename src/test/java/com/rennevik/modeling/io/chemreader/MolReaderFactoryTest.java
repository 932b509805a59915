/*
 * Checks how MolReaderFactory and ChemFileParserUtils read the test SMILES and SDF files. The
 * columns of a SMILES file become molecule properties, and the activity property is either chosen
 * or rejected. Rows of a spreadsheet-style file that hold only tabs are skipped. An SDF record
 * that cannot be parsed is dropped rather than ending the parse.
 */
package com.rennevik.modeling.io.chemreader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openscience.cdk.interfaces.IAtomContainer;

public class MolReaderFactoryTest {

	static URI resource(String name) throws Exception {
		return MolReaderFactoryTest.class.getResource("/chem/" + name).toURI();
	}

	@Test
	public void smilesFileColumnsBecomeProperties() throws Exception {
		Iterator<IAtomContainer> it = MolReaderFactory.getIterator(resource("molecules.smi"));
		// Files ending in .smi are expected to get the reader that keeps the extra columns.
		assertTrue(it instanceof IteratingSMILESWithPropertiesReader);
		IAtomContainer first = it.next();
		// the SMILES column is stored under the name the writers read
		assertEquals("c1ccccc1", first.getProperty("SMILES"));
		assertEquals("lipophilic", first.getProperty("class"));
		assertEquals("2.02", first.getProperty("logP"));

		// without a property name, a SMILES file's activity is its second column; an SDF needs one
		assertEquals("class", MolReaderFactory.getIteratorWithActivity(resource("molecules.smi"), null, null).getPropertyNameForActivity());
		// A blank property name for an SDF file is rejected, since there is no column to fall back
		// on.
		assertThrows(IllegalArgumentException.class, () -> MolReaderFactory.getIteratorWithActivity(resource("molecules.sdf"), " ", null));
		// A name that is not a column of the file is rejected as well.
		assertThrows(IllegalArgumentException.class, () -> MolReaderFactory.getIteratorWithActivity(resource("molecules.smi"), "solubility", null));
	}

	@Test
	public void emptySpreadsheetRowsAreSkipped(@TempDir Path dir) throws Exception {
		Path smi = dir.resolve("rows.smi");
		// The third data row holds only tabs and must yield no molecule, so the third call to next
		// returns the row with class c.
		Files.write(smi, "smiles\tclass\nc1ccccc1\ta\nCCO\tb\n\t\t\nCCN\tc\n".getBytes());
		Iterator<IAtomContainer> it = MolReaderFactory.getIterator(smi.toUri());
		assertEquals("a", it.next().getProperty("class"));
		assertEquals("b", it.next().getProperty("class"));
		assertEquals("c", it.next().getProperty("class"));
		// Only three molecules come out of the four data rows.
		assertTrue(!it.hasNext());
	}

	@Test
	public void sdfRecordThatCannotBeReadIsSkipped() throws Exception {
		String sdf = new String(Files.readAllBytes(Path.of(resource("molecules.sdf"))));
		// the second record's first atom line is cut short
		sdf = sdf.replace("   -1.9486   -0.8050    0.0000 C   0", "   -1.9486");
		// Parsing still succeeds, and the damaged record is left out of the count.
		assertEquals(43, ChemFileParserUtils.parseSDFFileToList(new ByteArrayInputStream(sdf.getBytes())).size());
	}
}

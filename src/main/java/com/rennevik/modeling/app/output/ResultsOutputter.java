/*
 * Writes molecules, each optionally paired with a ResultsHandler's results, in SDF, SMILES or JSON
 * form, either to a file or, when no file is given, to a GzipTextOutput. Callers get an inner
 * subclass from a static factory, call writeMol once per molecule and then call close; the base
 * class's writeMol and close just throw. Each subclass wraps the shared TextOutput writer in its
 * own format writer. Every write path calls cleanProperties, and all but SDF call addSmiles first;
 * both change the molecule that is passed in.
 */
package com.rennevik.modeling.app.output;

import com.rennevik.chem.io.out.SMILESWithPropertiesWriter;
import com.rennevik.modeling.io.GzipTextOutput;
import com.rennevik.modeling.io.TextOutput;
import com.rennevik.output.FileTextOutput;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.SDFWriter;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultsOutputter {
	protected static final Logger logger = LoggerFactory.getLogger(ResultsOutputter.class);
	protected TextOutput writer;
	/**
	 * Incremented after each molecule by the JSON, SMILES and SDF outputters.
	 */
	protected int moleculeCount = 0;
	
	/**
	 * Shared by every instance, built once in the static initializer and used by addSmiles.
	 */
	private static SmilesGenerator smilesGenerator;
	
	/**
	 * Used only to create the enclosing instance that the non-static inner outputters need; that
	 * throwaway instance leaves writer null.
	 */
	private ResultsOutputter() {}
	
	/**
	 * A null file selects a GzipTextOutput, which isPrintingToSysOut later reports as true;
	 * otherwise output goes to the given file. compress is passed to either one.
	 */
	private ResultsOutputter(File outputFile, boolean compress) throws IOException {
		if (outputFile == null) writer = new GzipTextOutput(compress);
		else writer = new FileTextOutput(outputFile, compress);
	}
	
	public static enum OutputFormat { SDF_V2000, SDF_V3000, SMILES, JSON }

	/**
	 * SDF_V3000 builds the same SdfOutputter as SDF_V2000 and then switches it to V3000 writing. A
	 * null format throws NullPointerException from the switch.
	 */
	public static ResultsOutputter getInstance(File output, boolean compress, OutputFormat format, List<String> propertiesToWrite) throws IOException {
		switch (format) {
			case SDF_V2000:
				return (new ResultsOutputter()).new SdfOutputter(output,compress);
			case SMILES:
				return (new ResultsOutputter()).new SmilesOutputter(output,compress, propertiesToWrite);
			case JSON:
				return (new ResultsOutputter()).new JsonOutputter(output,compress);
			case SDF_V3000:
				ResultsOutputter ro = (new ResultsOutputter()).new SdfOutputter(output,compress);
				((SdfOutputter)ro).setAlwaysV3000(true);
				return ro;
			default:
				throw new IllegalArgumentException("Given output format of faulty type");
		}
	}
	
	public static ResultsOutputter getSDFOutputter(File output, boolean compress) throws IOException {
		return (new ResultsOutputter()).new SdfOutputter(output,compress);
	}
	

	public static ResultsOutputter getSMILESOutputter(File output, boolean compress, List<String> propertiesToWrite) throws IOException {
		return (new ResultsOutputter()).new SmilesOutputter(output,compress, propertiesToWrite);
	}
	

	public static ResultsOutputter getJSONOutputter(File output, boolean compress) throws IOException {
		return (new ResultsOutputter()).new JsonOutputter(output,compress);
	}
	
	/**
	 * Behaves like getInstance, except that JSON yields the GenSignJsonOutputter variant.
	 */
	public static ResultsOutputter getGenSignInstance(File output, boolean compress, OutputFormat format, List<String> propertiesToWrite) throws IOException {
		if (format == OutputFormat.JSON) return (new ResultsOutputter()).new GenSignJsonOutputter(output,compress);
		else return getInstance(output, compress, format, propertiesToWrite);
	}

	/**
	 * Every real outputter overrides this, so it only runs on an instance not obtained from a
	 * factory.
	 */
	public void writeMol(IAtomContainer mol, ResultsHandler handler) throws IOException {
		throw new RuntimeException("Should call any of the real outputting-instances!");
	}

	public void flush() throws IOException {
		writer.flush();
	}

	public void close() throws IOException {
		throw new RuntimeException("Should call close on explicit classes");
	}
	
	/**
	 * Writes one JSON object per line: the handler's JSON, or an empty object, with the molecule's
	 * properties added under the key molecule.
	 */
	final class GenSignJsonOutputter extends ResultsOutputter {
		private PrintWriter pw;

		public GenSignJsonOutputter(File output, boolean compress) throws IOException {
			super(output,compress);
			pw = new PrintWriter(writer.getWriter());
		}

		@Override
		public final void flush() throws IOException {
			pw.flush();
		}

		@SuppressWarnings("unchecked")
		@Override
		public final void writeMol(IAtomContainer mol, ResultsHandler rh) throws IOException {
			addSmiles(mol);
			cleanProperties(mol);
			// With no handler, the line holds only the molecule entry.
			JSONObject mainObject = (rh!=null) ? rh.getJSON() :  new JSONObject();
			JSONObject molObject = MoleculeProperties.extractProperties(mol);
			mainObject.put("molecule", molObject);
			pw.println(mainObject.toJSONString());
		}
		
		@Override
		public final void close() throws IOException {
			pw.flush();
			writer.finish();
		}
	}
	
	/**
	 * Uses the same line format as GenSignJsonOutputter, but its flush also flushes the underlying
	 * writer, and it counts molecules.
	 */
	final class JsonOutputter extends ResultsOutputter {
		private PrintWriter pw;

		public JsonOutputter(File output, boolean compress) throws IOException {
			super(output,compress);
			pw = new PrintWriter(writer.getWriter());
		}

		@Override
		public final void flush() throws IOException {
			pw.flush();
			writer.flush();
		}

		@SuppressWarnings("unchecked")
		@Override
		public final void writeMol(IAtomContainer mol, ResultsHandler rh) throws IOException {
			addSmiles(mol);
			cleanProperties(mol);
			JSONObject mainObject = (rh!=null) ? rh.getJSON() :  new JSONObject();
			JSONObject molObject = MoleculeProperties.extractProperties(mol);
			mainObject.put("molecule", molObject);
			pw.println(mainObject.toJSONString());
			moleculeCount++;
		}

		@Override
		public final void close() throws IOException {
			pw.flush();
			writer.finish();
		}
	}

	final class SmilesOutputter extends ResultsOutputter {
		private SMILESWithPropertiesWriter psw;

		public SmilesOutputter(File output, boolean compress, List<String> propertiesToWrite) throws IOException {
			super(output,compress);
			// The custom property list is used only when it has two or more entries; a null, empty
			// or single-entry list falls back to the constructor without a list.
			if (propertiesToWrite != null && propertiesToWrite.size() >= 2)
				psw = new SMILESWithPropertiesWriter(writer.getWriter(), propertiesToWrite);
			else
				psw = new SMILESWithPropertiesWriter(writer.getWriter());
		}
		
		@Override
		public final void writeMol(IAtomContainer mol, ResultsHandler rh) throws IOException {
			addSmiles(mol);
			cleanProperties(mol);
			// Handler results are merged into the molecule's own properties, so they are written
			// and also stay on the molecule afterwards.
			if (rh != null) mol.addProperties(rh.getFlatMapping());
			// Every property value is replaced by its toString form before the SMILES line is
			// written.
			for (Map.Entry<?, ?> e : mol.getProperties().entrySet()) {
				mol.setProperty(e.getKey(), e.getValue().toString());
			}
			
			psw.writeSMILES(mol);
			// Flushing after every molecule pushes each line on at once rather than at close.
			psw.flush();
		
			moleculeCount++;
		}
		
		@Override
		public final void flush()  {
			psw.flush();
		}

		@Override
		public final void close() throws IOException {
			psw.flush();
			writer.finish();
		}
	}
	
	/**
	 * True when the writer is a GzipTextOutput, which the constructor picks for a null file.
	 */
	public boolean isPrintingToSysOut() {
		return writer instanceof GzipTextOutput;
	}

	/**
	 * Does not call addSmiles, so a SMILES property appears in the SDF output only if the molecule
	 * already had one.
	 */
	final class SdfOutputter extends ResultsOutputter {
		private SDFWriter sdf;

		public SdfOutputter(File output, boolean compress) throws IOException {
			super(output,compress);
			sdf = new SDFWriter(writer.getWriter());
		}

		public final void setAlwaysV3000(boolean writeV3K) {
			sdf.setAlwaysV3000(true);
		}
		
		@Override
		public final void writeMol(IAtomContainer mol, ResultsHandler rh) throws IOException {
			cleanProperties(mol);
			if (rh != null) mol.addProperties(rh.getFlatMapping());
			for (Map.Entry<?, ?> e : mol.getProperties().entrySet()) {
				mol.setProperty(e.getKey(), e.getValue().toString());
			}
			// A CDKException is logged at debug level and rethrown as an IOException without its
			// cause, so callers see only the generic message.
			try {
				sdf.write(mol);
			} catch (CDKException e) {
				logger.debug("CDK exception trying to write to SDFWriter", e);
				throw new IOException("Could not write mol to SDF-file");
			}

			moleculeCount++;
		}

		@Override
		public final void close() throws IOException {
			writer.finish();
		}

	}
	
	/**
	 * Drops the REMARK and TITLE keys only when their value is null; keys that hold values are
	 * kept.
	 */
	static void cleanProperties(IAtomContainer mol) {
		Object o = mol.getProperty(CDKConstants.REMARK);
		if (o == null) mol.removeProperty(CDKConstants.REMARK);
		o = mol.getProperty(CDKConstants.TITLE);
		if (o == null) mol.removeProperty(CDKConstants.TITLE);
	
		// re-insert an existing SMILES property so it ends up last in the property order
		String smiles = (String) mol.getProperty("SMILES");
		if (smiles != null) {
			mol.removeProperty("SMILES");
			mol.setProperty("SMILES", smiles);
		}
	}
	
	/**
	 * Generates SMILES only when the molecule has none. On a CDKException the property is set to
	 * null and the write goes on.
	 */
	static void addSmiles(IAtomContainer mol) {
		String smiles = (String) mol.getProperty("SMILES");
		if (smiles == null) {
			try {
				mol.setProperty("SMILES", smilesGenerator.create(mol));
			} catch (CDKException e) {
				mol.setProperty("SMILES", null);
			}
		}
	}
	
	static {
		// Built once when the class loads; the flavor is given as a raw number.
		smilesGenerator = new SmilesGenerator(1817);
	}
}

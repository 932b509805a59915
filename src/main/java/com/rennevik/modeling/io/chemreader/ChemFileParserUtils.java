package com.rennevik.modeling.io.chemreader;

import com.rennevik.util.Statistics;
import com.rennevik.modeling.commons.MoleculePreparer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.io.iterator.IteratingSDFReader;
import org.openscience.cdk.io.iterator.IteratingSMILESReader;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for parsing molfiles to Java-objects
 */
public class ChemFileParserUtils {

	private final static Logger logger = LoggerFactory.getLogger(ChemFileParserUtils.class);
	
	private static SmilesParser smilesParser = new SmilesParser(SilentChemObjectBuilder.getInstance());
	
	/**
	 * Finds property headers, from either SMILES-file or SDFile
	 * @param uri URI of the file to find properties in
	 * @return A list of properties. In case of SMILES-file without additional data, just returns SMILES
	 * @throws IOException
	 */
	public static List<String> findProperties(URI uri) throws IOException {
		return findProperties(uri, 20);
	}
	
	
	/**
	 * Finds property headers, from either SMILES-file or SDFile
	 * @param uri URI of the file to find properties in
	 * @param tries Maximum number of molecules to read
	 * @return A list of properties. In case of SMILES-file without additional data, just returns SMILES
	 * @throws IOException
	 */
	public static List<String> findProperties(URI uri, int tries) throws IOException {
		List<String> properties = new ArrayList<>();	
		properties.add("SMILES");
		// The iterator type decides the path: SMILES readers report their own headers, other
		// formats are scanned for molecule properties.
		Iterator<IAtomContainer> iterator = MolReaderFactory.getIterator(uri);
		if (iterator instanceof IteratingSMILESWithPropertiesReader) {
			IteratingSMILESWithPropertiesReader tmpIter = (IteratingSMILESWithPropertiesReader) iterator;
			if (tmpIter.explicitHeaderGiven()) {
				return tmpIter.getColumnHeaders();
			} else {
				// Read a few times
				for (int i = 0; i < tries && tmpIter.hasNext(); i++) {
					tmpIter.next();
				}
				// Will have deduced the names from the first lines
				return tmpIter.getColumnHeaders();
			}
		} else {
			for (int i = 0; i < tries && iterator.hasNext(); i++) {
				IAtomContainer mol = iterator.next();
				Map<Object, Object> props = mol.getProperties();
				for (Map.Entry<Object, Object> e : props.entrySet()) {
					// Keys are cast to String, so a non-String property key fails with
					// ClassCastException; null-valued properties are skipped and duplicates are
					// kept once, in first-seen order.
					if (!properties.contains((String) e.getKey()) && e.getValue() != null) {
						properties.add((String) e.getKey());
					}
				}
			}
			return properties;
		}
	}
	
	/**
	 * Parses an input stream as a molfile, with error checking
	 * @param str Stream to read from
	 * @return Iterator over the IAtomContainers
	 * @throws IOException
	 */
	public static Iterator<IAtomContainer> parseSDF(InputStream str) throws IOException, IllegalArgumentException {
		return new IteratingSDFReaderWithProperConfig(str, SilentChemObjectBuilder.getInstance(), true); // using version with pre-configured reader
	}
	
	/**
	 * Parses an input stream as a molfile, with error checking, to a list of IAtomContainer
	 * @param str Stream to read from
	 * @return List of IAtomContainers
	 * @throws IOException
	 * @throws IllegalArgumentException If no atomcontainers could be retrieved from file
	 */
	public static List<IAtomContainer> parseSDFFileToList(InputStream str) throws IOException, IllegalArgumentException {
		int failed = 0;
		List<IAtomContainer> mols = new ArrayList<IAtomContainer>();
		
		// Both the buffer and the reader are closed when parsing ends, which also closes the
		// caller's stream.
		try( BufferedInputStream bs = new BufferedInputStream(str); // default size is 8k
			IteratingSDFReader reader = new IteratingSDFReader(bs, SilentChemObjectBuilder.getInstance(), true);
			) {
			try {
				while (reader.hasNext()) {
					try {
						IAtomContainer tmp = reader.next();
						MoleculePreparer.prepare(tmp);
						mols.add(tmp);
					} catch (CDKException ce) {
						logger.debug("Failed in CDK", ce);
						failed++;
					}
				}	
			} catch (IllegalArgumentException e) {
				logger.debug("CDK failed at reading", e);
			} catch (ArrayIndexOutOfBoundsException e) {
				logger.debug("CDK got a ArrayIndexOutOfBoundsException - ill-formatted file", e);
			} catch (NullPointerException e) {
				logger.debug("CDK got an NullPointerException - ill-formatted file", e);
			}
		}

		// An empty result, from an empty file or an early failure, is reported as an error instead
		// of an empty list.
		if (mols.size() <= 0) {
			throw new IllegalArgumentException("No molecules in SDFile.");
		}
		logger.debug("SDF parse completed. Examples: " + mols.size());
		if (failed > 0) {
			logger.warn("Skipped " + failed + " mols because of non-readable formatting");
		}
		return mols;
	}

	/**
	 * Parses an input stream as a SMILES file, with properties
	 * @param str Stream to read from
	 * @return Iterator over the IAtomContainers
	 * @throws IOException
	 */
	public static Iterator<IAtomContainer> parseSMILESFile(InputStream str) throws IOException {
		return new IteratingSMILESWithPropertiesReader(str);
	}
	
	/**
	 * Parses an input stream as a SMILES file, with properties, and returns as list for back compability
	 * @param str Stream to read from
	 * @return List of IAtomContainers
	 * @throws IOException
	 */
	public static List<IAtomContainer> parseSMILESFileToList(InputStream str) throws IOException, IllegalArgumentException {
		List<IAtomContainer> mols = new ArrayList<IAtomContainer>();
		Iterator<IAtomContainer> iter = parseSMILESFile(str);
		while (iter.hasNext()) {
			mols.add(iter.next());
		}
		return mols;
	}
	
	/**
	 * Counts the number of molecules in either a SMILES file of a SDF file InputStream
	 * @param str stream to count molecules in
	 * @return number of molecules
	 */
	public static int countNumMolecules(InputStream str) throws IllegalArgumentException {
		Iterator<IAtomContainer> iterator;
		try {
			// Each check gets its own copy of the stream so that the sniffing read does not use up
			// the data the counting reader needs.
			if (ChemFileParserUtils.isSMILESFile(Statistics.copyStream(str))) {
				logger.debug("Found standard SMILES file");
				iterator = new IteratingSMILESReader(Statistics.copyStream(str), SilentChemObjectBuilder.getInstance());
			} else {
				logger.debug("Found SDFile");
				iterator = new IteratingSDFReader(Statistics.copyStream(str), SilentChemObjectBuilder.getInstance(), true);
			}
		} catch (Exception e) {
			logger.debug("Caught exception when trying to find number of mulecules", e);
			throw new IllegalArgumentException("Could not read from molfile");
		}
		int num =0;
		while (iterator.hasNext()) {
			iterator.next();
			num++;
		}
		return num;
	}
	
	/**
	 * Checks if a SMILES-file is valid, and has multiple columns, one of which
	 * is named by the given column name in the header
	 *
	 * does not check all the file, to minimize time and memory required
	 *
	 * @param stream
	 *            InputStream to check
	 * @param columnName
	 *            Name of the wanted column
	 * @return index of the column with the given name, and -1 for not valid
	 * @throws IOException
	 */
	public static int isSMILESFileWithMultipleColumns(InputStream stream, String columnName) throws IOException {
		if (columnName == null || columnName.isEmpty()) {
			return -1; // If no responseName is given, this does not make sense!
		}
		int validLines = 0;
		int candIndex = -1;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			IChemObjectBuilder builder = SilentChemObjectBuilder.getInstance();
			SmilesParser smiPar = new SmilesParser(builder);

			String line;
			boolean first=true;
			// Only the first four lines are looked at; single-token lines still use up one of the
			// tries.
			for (int tries = 0; tries < 4; tries++) {
				if ((line = reader.readLine()) != null) {
					String[] split = line.split("\\s+");
					if(split.length == 1) continue;
						
					// The first multi-column line is taken as the header; the last match wins if
					// the name appears more than once, compared ignoring case.
					if(first){ // Here we can actually read the headers, and thus figure out what index we need
            	int curIndex = 0;
	           	for (String id : split) {
	           		if (id.trim().compareToIgnoreCase(columnName) == 0) {
		                candIndex = curIndex;
		            }
		      	      curIndex++;
		          }
		          first = false;
		          continue;
					}
					
					try {
						 // The whole line is parsed as SMILES, so the extra columns must be
						 // accepted by the parser for a line to count.
						 IAtomContainer tmp = smiPar.parseSmiles(line);
						 if (tmp.getAtomCount() > 0) {
							 validLines++;
						 }
					} catch (InvalidSmilesException ignored) {}
				}
			}
			reader.close();
		} catch (FileNotFoundException e) {
			logger.debug("FileNotFound trying to read file in isSMILESFileWithMultipleColumns", e);
			throw e;
		} catch (IOException e) {
			logger.debug("IOException thrown trying to read file in isSMILESFile: ", e);
			throw e;
		}
		// At least three valid data lines are needed, so a header plus three data rows within the
		// four lines is the only passing layout.
		if (validLines > 2) {
			return candIndex;
		} else {
			return -1;
		}
	}
	
	/**
	 * Checks if a SMILES-file is valid
	 *
	 * does not check all the file, to minimize time and memory required
	 *
	 * @param stream
	 *            InputStream to check
	 * @return true if is a SMILES-file
	 */
	public static boolean isSMILESFileWithActivity(InputStream stream) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			IChemObjectBuilder builder = SilentChemObjectBuilder.getInstance();
			SmilesParser smiPar = new SmilesParser(builder);

			String line;
			for (int tries = 0; tries < 3; tries++) {
				try {
					if ((line = reader.readLine()) != null) {
							String[] split = line.split("\\s+");
							// Only lines with exactly two whitespace-separated tokens are tested;
							// one line with a parseable first token is enough.
							if (split.length != 2) {
								continue;
							}
							IAtomContainer tmp = smiPar.parseSmiles(split[0]);
							if (tmp.getAtomCount() > 0) {
								return true;
							}
					}
				} catch (InvalidSmilesException ignored) {}
			}
			reader.close();
			return false;
		} catch (FileNotFoundException e) {
			logger.warn("SMILES file could not be opened, in isSMILESFile - this should be checked earlier");
			return false;
		} catch (IOException e) {
			logger.warn("IOException thrown trying to read file in isSMILESFile: " + e.getMessage());
			return false;
		}
	}

	
	/**
	 * Checks if a SMILES-file is valid, parsing each whole line as SMILES
	 *
	 * does not check all the file, to minimize time and memory required
	 *
	 * @param stream
	 *            InputStream to check
	 * @return true if is a SMILES-file
	 */
	public static boolean isSMILESFile(InputStream stream) {
		int correct_smiles = 0;
		int tried_lines = 0;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			IChemObjectBuilder builder = SilentChemObjectBuilder.getInstance();
			SmilesParser smiPar = new SmilesParser(builder);

			String line;
			for (int tries = 0; tries < 3; tries++) {
				try {
					if ((line = reader.readLine()) != null) {
						tried_lines++;
						IAtomContainer tmp = smiPar.parseSmiles(line);
						if (tmp != null && tmp.getAtomCount() > 0) {
							correct_smiles++;
						}
					}
				} catch (InvalidSmilesException ignored) {
				}  catch (ArrayIndexOutOfBoundsException ignored) {}
			}
			reader.close();
		} catch (FileNotFoundException e) {
			logger.debug("SMILES file could not be opened, in isSMILESFile - this should be checked earlier");
			return false;
		} catch (IOException e) {
			logger.debug("IOException thrown trying to read file in isSMILESFile: " + e.getMessage());
			return false;
		}
		// Passes when at least half of up to three lines parse, e.g. 2 of 3. With an empty stream
		// tried_lines is 0, giving 0/0 = NaN, which is not >= 0.5, so the result is false.
		if (((double) correct_smiles / tried_lines) >= 0.5) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks if a SMILES-file is valid, using the first column of each line
	 *
	 * does not check all the file, to minimize time and memory required
	 *
	 * @param stream
	 *            InputStream to check
	 * @return true if is a SMILES-file
	 */
	public static boolean isSMILESFile2Cols(InputStream stream) {
		int correct_smiles = 0;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			IChemObjectBuilder builder = SilentChemObjectBuilder.getInstance();
			SmilesParser smiPar = new SmilesParser(builder);

			String line;
			for (int tries = 0; tries < 3; tries++) {
				try {
					if ((line = reader.readLine()) != null) {
						String[] split = line.split("\\s+");
						if (split.length > 0) {
							IAtomContainer tmp = smiPar.parseSmiles(split[0]);
							if (tmp != null && tmp.getAtomCount() > 0) {
								correct_smiles++;
							}
						}
					}
				} catch (InvalidSmilesException ignored) {
				} catch (ArrayIndexOutOfBoundsException ignored) {}
			}
			reader.close();
		} catch (FileNotFoundException e) {
			logger.warn("SMILES file could not be opened, in isSMILESFile - this should be checked earlier");
			return false;
		} catch (IOException e) {
			// Unlike the other checks, a read error falls through and the lines counted so far
			// still decide the result.
			logger.warn("IOException thrown trying to read file in isSMILESFile: " + e.getMessage());
		}
		// Two of the first three lines must have a parseable first column.
		if (correct_smiles >= 2) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Tries to find if the inputstream is a jsonfile, probably saved with an json-molecule saver
	 * @param stream Inputstream to check
	 * @return true if the stream is a jsonfile
	 * @throws IOException
	 */
	public static boolean isJSONFile(InputStream stream) throws IOException {
		logger.debug("Checking if stream is a json-chem file");
		// The first non-empty line must be a lone opening bracket
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
			String line = null;
			int lineNum = 0;

			// Find the first valid line
			while (lineNum < 3 && (line = reader.readLine()) != null) {

				// Skip empty/whitespace lines
				if (!line.trim().isEmpty()) {

					// Check if it starts with '[' possibly surrounded by whitespace
					if (line.matches("\\s*\\[\\s*")) {
						logger.trace("found a opening bracket for a json-array in line "+ lineNum);
						// The bracket line matched only whitespace around "[", so what remains is
						// blank and the next line is read below.
						line = line.substring(line.indexOf("[")+1); // skip past the opening [
						logger.trace("line after bracket-removed: \""+line+"\"");
					} else {
						return false; // If any other characters, is not valid
					}

					break; // We found and validated the first line
				}

				lineNum++;
			}

			if (line == null) {
				return false; // Stream ended before the first line was found
			}

			if (line.trim().isEmpty()) {
				line = reader.readLine(); // If only empty, check for next line
			}

			// Look for the opening curly bracket of the first json-object
			lineNum = 0;
			// The "{" must be alone on a line within three more lines after the "[".
			while (lineNum < 3) {
				logger.trace("line before checking for first json-object: \""+line+"\"");
				if (line == null) {
					return false;
				} else if (line.matches("\\s*\\{\\s*")) {
					logger.trace("Found json-opening curly bracket, deciding that this is a valid json-string");
					return true; // Very likely to be OK now :)
				} else {
					line = reader.readLine();
				}
				lineNum++;
			}
		}
		return false;
	}
	
	/**
	 * Test if a file is a MDL V3000
	 * @param str molfile
	 * @return true if it is
	 * @throws IOException
	 */
	public static boolean isMDLV3000SDF(InputStream str) throws IOException {
		return detectStringIn5firstLines(str, "V3000");
	}
	
	/**
	 * Test if a file is a MDL V2000
	 * @param str molfile
	 * @return true if it is
	 * @throws IOException
	 */
	public static boolean isMDLV2000SDF(InputStream str) throws IOException {
		return detectStringIn5firstLines(str, "V2000");
	}
	
	/**
	 * Detects if a certain string exists in the first 5 lines of an inputstream
	 * @param str Inputstream to search within
	 * @param item String to look for
	 * @return true if the item was found
	 * @throws IOException
	 */
	public static boolean detectStringIn5firstLines(InputStream str, String item) throws IOException {
		// Closing the reader also closes the passed stream, so callers must hand in a copy if they
		// need the data again.
		BufferedReader br = new BufferedReader(new InputStreamReader(str));
		String line;
		int i = 0;
		while (i < 5) {
			line = br.readLine();
			// Null lines are tolerated, so a stream shorter than five lines just returns false.
			if (line != null && line.contains(item)) {
				br.close();
				return true;
			}
			i++;
		}
		br.close();
		return false;
	}
	
	/**
	 * Takes a String in SMILES-format, and returns an AtomContainer
	 *
	 * @param str
	 *            SMILES-string, optionally followed by whitespace and a title
	 * @return IAtomContainer, with the Title and SMILES properties set
	 * @throws IllegalArgumentException
	 *             If the str is not a valid SMILES-string
	 */
	public static IAtomContainer parseSMILES(String str) throws IllegalArgumentException {
		try {
			// The whole string is handed to the parser, so a title after whitespace must be
			// accepted by it; the SMILES property keeps only the first token.
			IAtomContainer mol = smilesParser.parseSmiles(str);
			String[] tmp = str.split("\\s+");
			if (tmp.length > 1) {
				String name = tmp[1];
				// Title tokens are joined by single spaces, so runs of whitespace in the title are
				// collapsed.
				for (int i = 2; i < tmp.length; i++){
					name += " " + tmp[i];
				}
				mol.setProperty(CDKConstants.TITLE, name);
			}
			mol.setProperty("SMILES", tmp[0]);
			return mol;
		} catch (InvalidSmilesException ise) {
			throw new IllegalArgumentException("Could not parse String as a valid SMILES");
		}
	}
}

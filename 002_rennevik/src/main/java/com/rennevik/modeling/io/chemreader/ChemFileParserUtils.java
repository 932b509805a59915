package com.rennevik.modeling.io.chemreader;

import com.rennevik.modeling.cheminf.AtomContainerPreparer;
import com.rennevik.modeling.ICPDataset;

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
 * Utility class to parse an InputStream with chemical data into IAtomContainers using CDK
 * 
 */
public class ChemFileParserUtils {

	private static final Logger log = LoggerFactory.getLogger(ChemFileParserUtils.class);

	private static SmilesParser smilesParser = new SmilesParser(SilentChemObjectBuilder.getInstance());

	/**
	 * Examines at most the first 20 molecules or lines when the caller gives no limit.
	 */
	public static List<String> findProperties(URI uri) throws IOException {
		return findProperties(uri, 20);
	}
	
	/**
	 * Property names come back in first-seen order, with "cpsign.smiles" always first in the
	 * fallback path, since every parsed molecule carries that key.
	 */
	public static List<String> findProperties(URI uri, int linesToExamine) throws IOException{
		List<String> props = new ArrayList<String>();
		props.add("cpsign.smiles");
		Iterator<IAtomContainer> molIter = MolReaderFactory.getIterator(uri);
		if (molIter instanceof IteratingSMILESWithPropertiesReader){
			IteratingSMILESWithPropertiesReader iterSMILES = (IteratingSMILESWithPropertiesReader) molIter;
			// A header line already fixes the column names, so no data lines need to be read.
			if (iterSMILES.explicitHeaderGiven()){
				return iterSMILES.getColumnHeaders();
			} else {
				// With no header, reading lines lets the iterator add "Unnamed property(n)" names
				// for extra columns it meets, so the returned list grows with the widest line
				// seen.
				int linesRead = 0;
				while (linesRead < linesToExamine && iterSMILES.hasNext()){
					iterSMILES.next();
					linesRead++;
				}
				return iterSMILES.getColumnHeaders();
		}
		} else {
			IAtomContainer nextMol;
			int linesRead = 0;
			Map<Object, Object> molProps;
			while (linesRead < linesToExamine && molIter.hasNext()){
				nextMol = molIter.next();
				molProps = nextMol.getProperties();
				for (Map.Entry<Object, Object> propEntry: molProps.entrySet()){
					// The cast assumes every property key is a String. Keys whose value is null
					// are left out, and each name is listed once.
					if (!props.contains((String) propEntry.getKey()) && propEntry.getValue() != null){
						props.add((String) propEntry.getKey());
					}
				}
				linesRead++;
			}
		}
		return props;
	}

	/**
	 * Parses a InputStream as a SDFile with chemical data using CDK
	 * 
	 * @param bis the stream with a SDFile
	 * @return a list of IAtomContainers representing all the molecules in the file
	 * @throws IOException is thrown if there is a IO-problem
	 * @throws IllegalArgumentException if the stream contains no valid molecules
	 */
	public static List<IAtomContainer> parseSDFFile(InputStream bis)
			throws IOException, IllegalArgumentException {
		// The reader uses the platform default charset.
		BufferedReader r = new BufferedReader(new InputStreamReader(bis));
		int errors = 0;

		List<IAtomContainer> mols = new ArrayList<IAtomContainer>();

		IChemObjectBuilder builder = SilentChemObjectBuilder.getInstance();
		// A record that cannot be read is skipped, and reading goes on with the next record.
		IteratingSDFReader reader = new IteratingSDFReader(r, builder, true);
		try {
			// null at the end of the stream ends the loop.
			IAtomContainer molecule = reader.hasNext() ? reader.next() : null;
			while (molecule != null) {
				try {
					// A molecule that cannot be prepared is counted and skipped, and reading goes
					// on with the next record.
					AtomContainerPreparer.prepare(molecule);
					mols.add(molecule);
				} catch (CDKException e) {
					//TODO Currently we just skip if the chemistry can not be handled
					log.debug("Failed in CDK", e);
					errors++;
				}

				//TODO - also handle V3000.. ?

				molecule = reader.hasNext() ? reader.next() : null;
			}
		} catch (IllegalArgumentException e){
			// Any of these failures ends the whole read, but molecules already collected are kept
			// and returned below.
			//Can be thrown by the elementArray Hashtable lookup (CDK) - so if the text is really not a chemical definition
			log.debug("CDK failed at reading", e);
		} catch (ArrayIndexOutOfBoundsException e){
			log.debug("CDK got a ArrayIndexOutOfBoundsException - ill-formatted file", e);
		} catch (NullPointerException e){
			//TODO
			//This happens when we load a molfile with a "invalid" line in it - try to fix that
			log.debug("CDK got an NullPointerException - ill-formatted file", e);
		}

		reader.close();
		r.close();

		// An input where nothing could be read or prepared is reported as an argument error, not
		// as an empty list.
		if (mols.size() > 0){
			log.debug("SDF parse completed. Examples: " + mols.size());
			if (errors > 0){
				log.warn("Skipped " + errors + " mols because of non-readable formatting");
			}
			return mols;
		} else {
			throw new IllegalArgumentException("No molecules in SDFile.");
		}
	}

	/**
	 * Parses an InputStream as a SMILES file (the SMILES must be the first element on each row,
	 * further columns are read as properties)
	 * 
	 * @param in the stream with a SMILES file
	 * @return a list of IAtomContainers representing all the molecules in the stream
	 * @throws IOException is thrown if there is a IO-problem
	 * @throws IllegalArgumentException if the stream contains no valid SMILES
	 */
	public static List<IAtomContainer> parseSMILESFile(InputStream in)
			throws IOException, IllegalArgumentException {
		// Lines that are not valid SMILES are skipped by the iterator. It throws
		// IllegalArgumentException when none of the first 20 lines held a valid SMILES.
		Iterator<IAtomContainer> smilesIter = new IteratingSMILESWithPropertiesReader(in);
		List<IAtomContainer> mols = new ArrayList<IAtomContainer>();
		while (smilesIter.hasNext()){
			mols.add(smilesIter.next());
		}
		if (mols.isEmpty()){
			throw new IllegalArgumentException("Could not parse any valid SMILES in the given InputStream");
		} 

		return mols;
	}

	/**
	 * Counts records without preparing them, so molecules that parseSDFFile would skip are still
	 * counted here.
	 */
	public static int countNumMolecules(InputStream bis)
			throws IllegalArgumentException {

		Iterator<IAtomContainer> moleculeIterator;
		try {
			//First, is it a SMILES file?
			if (ChemFileParserUtils.isSMILESFile(ICPDataset.copyStream(bis))){
				log.debug("Found standard SMILES file");
				moleculeIterator = new IteratingSMILESReader(ICPDataset.copyStream(bis), SilentChemObjectBuilder.getInstance());

			} else {
				log.debug("Found SDFile");
				moleculeIterator = new IteratingSDFReader(ICPDataset.copyStream(bis), 
						SilentChemObjectBuilder.getInstance(), true);
			}
		} catch (Exception e){
			log.debug("Caught exception when trying to find number of mulecules",e);
			// The cause is only logged, and callers see a generic message.
			throw new IllegalArgumentException("Could not read from molfile");
		}

		int nums = 0;
		while (moleculeIterator.hasNext()){
			moleculeIterator.next();
			nums++;
		}
		return nums;

	}

	/**
	 * Test if a given InputStream contains a SMILES-file with multiple columns, where the 
	 * header row contains the given column name. 
	 * 
	 * @param bis the stream2check
	 * @param colName the column name to look for in the header row
	 * @return the index of the column named colName if more than 2 of the following lines are valid SMILES, -1 otherwise
	 * @throws IOException when unable to read from the given InputStream
	 */
	public static int isSMILESFileWithMultipleColumns(InputStream bis, String colName)
			throws IOException {

		// A missing column name can never match a header, so the stream is not read at all.
		if (colName == null || colName.isEmpty()){
			return -1;
		}

		//Columns are separated by whitespace
		int colNumberFound = -1;
		String regex = "\\s+";

		int goodSmilesLines = 0;
		int maxLines2Read = 4;

		try {
			BufferedReader fin = new BufferedReader(new InputStreamReader(bis));
			String line;
			String[] lineArr;
			IChemObjectBuilder builder = SilentChemObjectBuilder.getInstance();
			SmilesParser sp  = new SmilesParser(builder);
			boolean firstLine = true;
			// Reads a fixed four lines. Past the end, readLine keeps returning null, and those
			// rounds are skipped.
			for (int i = 0; i < maxLines2Read; i++){
				line = fin.readLine();
				if (line == null){
					continue;
				}
				lineArr = line.split(regex);
				// Lines without whitespace are neither header nor evidence. A file with no
				// multi-column line therefore returns -1.
				if (lineArr.length == 1){
					//Not a SMILES-file with labels, but maybe just a plain SMILES-file
					continue; 
				}
				//The first line with multiple columns is treated as the header
				if (firstLine){
					for (int col = 0; col < lineArr.length; col++){
						// Matching ignores case. If the name appears twice, the last matching
						// index wins.
						if (lineArr[col].trim().compareToIgnoreCase(colName) == 0){
							colNumberFound = col;
						}
					}
					firstLine = false;
				} else {
					IAtomContainer iac;
					try {
						// The whole line, properties included, is given to the parser.
						iac = sp.parseSmiles(line);
						if (iac.getAtomCount() > 0){
							goodSmilesLines++;
						}
					} catch (InvalidSmilesException e){
						//We can easily continue here..
					}
				}
			}
			fin.close();
		} catch (FileNotFoundException e1){
			log.debug("FileNotFound trying to read file in isSMILESFileWithMultipleColumns", e1);
			throw e1;
		} catch (IOException e2){
			log.debug("IOException thrown trying to read file in isSMILESFile: ", e2);
			throw e2;
		}
		// Needs at least 3 good data lines after the header. Only four lines are read, so the
		// header plus all three data lines must be good; a header of "smiles name" followed by
		// three valid rows returns the name column's index, 1.
		if (goodSmilesLines > 2){
			return colNumberFound;
		} else {
			return -1;
		}
	}
	
	/**
	 * Test if a given InputStream contains a file with labels/response-values. 
	 * 
	 * @param bis the stream2check
	 * @return 'true' if one of the first three lines has exactly two columns and starts with a valid SMILES
	 */
	public static boolean isSMILESFileWithActivity(InputStream bis){

		try {
			BufferedReader fin = new BufferedReader(new InputStreamReader(bis));
			String line;
			String colArr[];
			IChemObjectBuilder builder = SilentChemObjectBuilder.getInstance();
			SmilesParser sp  = new SmilesParser(builder);
			IAtomContainer iac;
			for (int i = 0; i < 3; i++){
				try {
					line = fin.readLine();
					if (line == null){
						continue;
					}
					colArr = line.split("\\s+");
					// Exactly two columns are needed, so a plain one-column file or a file with
					// extra columns gives false.
					if (colArr.length != 2){
						//Not a SMILES-file with labels, but maybe just a plain SMILES-file
						continue; 
					}
					iac = sp.parseSmiles(colArr[0]);
					if (iac.getAtomCount() > 0){
						// The first qualifying line decides, so the stream is left partly read.
						// This early return does not close the reader.
						return true;
					}
				} catch (InvalidSmilesException e){
					//We can easily continue here..
				}
			}
			fin.close();
		} catch (FileNotFoundException e1){
			log.warn("SMILES file could not be opened, in isSMILESFile - this should be checked earlier");
			return false;
		} catch (IOException e2){
			log.warn("IOException thrown trying to read file in isSMILESFile: " + e2.getMessage());
			return false;
		}
		return false;
	}

	public static boolean isSMILESFile(InputStream bis) {

		int goodSmilesLines = 0;
		int linesTested = 0;
		int maxLines2Read = 3;
		double ratio;

		try {
			BufferedReader fin = new BufferedReader(new InputStreamReader(bis));
			String line;
			IChemObjectBuilder builder = SilentChemObjectBuilder.getInstance();
			SmilesParser sp  = new SmilesParser(builder);
			IAtomContainer iac;
			for (int i = 0; i < maxLines2Read; i++){
				try {
					line = fin.readLine();
					if (line == null){
						continue;
					}
					// Only lines that exist count toward the ratio, so a short file is judged on
					// the lines it has.
					linesTested++;
					iac = sp.parseSmiles(line);
					if (iac != null && iac.getAtomCount() > 0){
						goodSmilesLines++;
					}
				} catch (InvalidSmilesException e){
					//We can skip it for certain
				} catch (ArrayIndexOutOfBoundsException o){
					//Continue!? - it is only a "bad" length of this specific line
				}
			}
			fin.close();
		} catch (FileNotFoundException e1){
			log.debug("SMILES file could not be opened, in isSMILESFile - this should be checked earlier");
			return false;
		} catch (IOException e2){
			log.debug("IOException thrown trying to read file in isSMILESFile: " + e2.getMessage());
			return false;
		}

		// With no lines at all, this is 0/0, which gives NaN. NaN >= 0.5 is false, so an empty
		// stream is not a SMILES file. With 3 lines and 2 good ones, the ratio is 0.67 and the
		// stream is accepted.
		ratio = (double) goodSmilesLines/(double) linesTested;
		if (ratio >= 0.5){
			return true;
		}
		return false;	
	}

	/**
	 * This can be a separated SMILES-file (i.e. 'CCCC	logP') or a standard smiles file (so 1 SMILES/row)
	 * 
	 * @param bis the stream2check
	 * @return 'true' if at least 2 of the first three lines start with a valid SMILES
	 */
	public static boolean isSMILESFile2Cols(InputStream bis) {

		String regex = "\\s+";
		int goodSmilesLines = 0;
		String line;
		String[] lineArr;
		IAtomContainer iac;
		int maxLines2Read = 3;

		try {
			BufferedReader fin = new BufferedReader(new InputStreamReader(bis));
			IChemObjectBuilder builder = SilentChemObjectBuilder.getInstance();
			SmilesParser sp  = new SmilesParser(builder);
			for (int i = 0; i < maxLines2Read; i++){
				try {
					line = fin.readLine();
					if (line == null){
						continue;
					}
					lineArr = line.split(regex);
					// The SMILES is taken from the first whitespace-separated field, so extra
					// columns do not affect the check.
					if (lineArr.length < 1){
						continue;
					}
					iac = sp.parseSmiles(lineArr[0]);
					if (iac != null && iac.getAtomCount() > 0){
						goodSmilesLines++;
					}
				} catch (InvalidSmilesException e){
					//We can easily continue here..
				} catch (ArrayIndexOutOfBoundsException o){
					//Continue!? - it is only a "bad" length of this specific line
				}
			}
			fin.close();
		} catch (FileNotFoundException e1){
			log.warn("SMILES file could not be opened, in isSMILESFile - this should be checked earlier");
			return false;
		} catch (IOException e2){
			// Unlike the other checks, an IOException does not return at once. Lines counted
			// before the failure still decide the result.
			log.warn("IOException thrown trying to read file in isSMILESFile: " + e2.getMessage());
		}

		if (goodSmilesLines >= 2){
			return true;
		}
		return false;
	}

	public static boolean isJSONFile(InputStream in) throws IOException {

		log.debug("Checking if stream is a json-chem file");
		String line = null;
		// Only blank lines may come before the opening bracket. Any other text in the first three
		// lines rejects the stream.
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in))){
			//Might be the first line(s) are empty...
			for (int lineNum = 0; lineNum < 3; lineNum++){
				line = r.readLine();
				if (line == null)
					return false; //reached the end of the file
				if (line.trim().isEmpty()){
					//Just continuing reading the next line
					continue;
				}
				//Trying to check if we have top-level-array-brackets
				if (!line.matches("\\s*\\[\\s*")){
					return false;
				}
				log.trace("found a opening bracket for a json-array in line " + lineNum);
				int idx = line.indexOf("[");
				line = line.substring(idx+1);
				log.trace("line after bracket-removed: \"" + line + "\"");
				break;
			}

			// After the bracket-only line, what remains is empty, so the next line is read. If
			// three blank lines came first, line still holds the last blank line here.
			if (line.trim().isEmpty()){
				line = r.readLine();
			}
			//Trying to check if we have top-level-curly brackets
			for (int moreRows = 0; moreRows < 3; moreRows++){
				log.trace("line before checking for first json-object: \"" + line + "\"");
				if (line == null){
					return false;
				}
				// The opening brace must also stand alone on one of the next three lines.
				if (line.matches("\\s*\\{\\s*")){
					log.trace("Found json-opening curly bracket, deciding that this is a valid json-string");
					return true;
				}
				line = r.readLine();
			}
			return false;
		}
	}

	/**
	 * Checks if a given InputStream contains a file with "V3000" (only) detected in 
	 * the first 5 rows - only works for MDLV3000SDFfiles at the moment
	 * @param in the stream to check
	 * @return 'true' if "V3000" is detected in the 5 first rows, 'false' otherwise.
	 * @throws IOException when unable to read from the given InputStream
	 */
	public static boolean isMDLV3000SDF(InputStream in) throws IOException {
		return detectStringIn5firstLines(in, "V3000");
	}
	
	/**
	 * Checks if a given InputStream contains a file with "V2000" (only) detected in 
	 * the first 5 rows - only works for MDLv2000 (SD)files at the moment
	 * @param in the stream to check
	 * @return 'true' if "V2000" is detected in the 5 first rows, 'false' otherwise.
	 * @throws IOException when unable to read from the given InputStream
	 */
	public static boolean isMDLV2000SDF(InputStream in) throws IOException{
		return detectStringIn5firstLines(in, "V2000");
	}
	
	
	/**
	 * Always reads five lines, or reaches the end, and closes the given stream in both cases.
	 */
	public static boolean detectStringIn5firstLines(InputStream in, String compLine) throws IOException {
		//Look for the given string in any of the first 5 lines
		int maxLinesToTest = 5;
		
		BufferedReader r = new BufferedReader(new InputStreamReader(in));
		int linesRead = 0;
		String line;
		while (linesRead < maxLinesToTest){
			line = r.readLine();
			// This is a plain substring match, so the marker anywhere in a title or comment line
			// also counts.
			if (line != null && line.contains(compLine)){
				r.close();
				return true;
			}
			linesRead++;
		}
		r.close();
		return false;
	}

	/**
	 * Simple utility to parse a string as a SMILES representation
	 * @param smilesString
	 * @throws IllegalArgumentException
	 */
	public static IAtomContainer parseSMILES(String smilesString) throws IllegalArgumentException {

		IAtomContainer mol = null;
		try {
			// The text after the first whitespace is joined as the title, keeping single spaces.
			// For "CCO ethyl alcohol" the SMILES is "CCO" and the title is "ethyl alcohol".
			mol = smilesParser.parseSmiles(smilesString);
			AtomContainerPreparer.prepare(mol);
			String[] parts = smilesString.split("\\s+");
			if (parts.length > 1){
				String title = parts[1];
				for (int i = 2; i < parts.length; i++){
					title += " " + parts[i];
				}
				mol.setProperty("cdk:Title", title);
			}
			// Only the first field is stored, so the saved SMILES never includes the title.
			mol.setProperty(
					"cpsign.smiles",
					parts[0]);
		} catch (InvalidSmilesException se){
			throw new IllegalArgumentException("Could not parse String as a valid SMILES");
		} catch (CDKException ce){
			throw new IllegalArgumentException("CDK could not process the molecule properly");
		}
		return mol;
	}

}

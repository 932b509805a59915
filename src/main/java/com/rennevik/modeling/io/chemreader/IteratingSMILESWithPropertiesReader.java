package com.rennevik.modeling.io.chemreader;

import com.rennevik.modeling.commons.MoleculePreparer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple class to handle reading SMILES-files with properties to molecules
 * 
 *
 */
public class IteratingSMILESWithPropertiesReader implements Iterator<IAtomContainer> {

	/**
	 * Pulls lines ahead to find the next valid molecule, holding one buffered molecule between
	 * hasNext and next.
	 */
	private static final Logger log = LoggerFactory.getLogger(IteratingSMILESWithPropertiesReader.class);
	private BufferedReader reader;
	private SmilesParser parser;
	private IAtomContainer currentContainer;
	private boolean hasBuffered = false;
	private int linesRead;
	private boolean validMoleculeSeen;
	
	private static IChemObjectBuilder defaultBuilder = SilentChemObjectBuilder.getInstance();
	private static String defaultPropertyName = "activity";
	
	/**
	 * Without a header, column 0 is the SMILES and column 1 is named "activity". Extra columns are
	 * named as they are met.
	 */
	private List<String> columnHeaders = new ArrayList<String>(
			Arrays.asList(new String[]{"SMILES", 
					IteratingSMILESWithPropertiesReader.defaultPropertyName}));
	
	private boolean explicitHeader = false;
	
	public List<String> getColumnHeaders(){
		return new ArrayList<String>(columnHeaders);
	}
	
	public boolean explicitHeaderGiven(){
		return this.explicitHeader;
	}
	
	public IteratingSMILESWithPropertiesReader(InputStream in, IChemObjectBuilder builder){
		this.reader = new BufferedReader(new InputStreamReader(in));
		this.parser = new SmilesParser(builder);
		
		//Check if the second element is a property or if the second column is the SMILES identifier (this can ONLY be found in the first line, right?)
		//TODO --- we need to know how to handle different property names here (aside from activity)!?
		try {
			// Lets the header probe rewind the stream, so the first data line is not lost. The
			// probe must fit within the 1000 characters marked here.
			this.reader.mark(1000);
			this.readHeader(1);
			this.reader.reset();
		} catch (IOException e) {
			log.debug("Could not mark the current stream, skip trying to read any header");
		}
	}
	
	public IteratingSMILESWithPropertiesReader(InputStream in){
		this(in, defaultBuilder);
	}
	
	public static String getDefaultPropertyName(){
		return defaultPropertyName;
	}
	
	/**
	 * Lines with fewer than two tab-separated columns are skipped, up to three further tries. In
	 * this case this.reader.reset below still rewinds to the start.
	 */
	private void readHeader(int numTries){
		String[] firstLineSplitted;
		try {
			String line = reader.readLine();
			if (line == null){
				return;
			}
			firstLineSplitted = line.split("\t");
			if (firstLineSplitted.length < 2){
				//No columns found
				
				//If we get here and should continue trying to read lines, do it...
				if (numTries <= 3){
					this.readHeader(numTries+1);
				}
				return;
			}
			try {
				// A valid SMILES in the first column means the line is data, so the default names
				// are kept and the stream is rewound.
				IAtomContainer mol = this.parser.parseSmiles(firstLineSplitted[0]);
				if (mol != null){
					//No header given
					log.debug("The first line in the SMILES file started with a valid SMILES - NO header detected");
					//Set the third column and onwards to some unnamed
					if (firstLineSplitted.length > 2){
						// Columns from index 2 on get numbered placeholder names. For four
						// columns, these are "Unnamed property(2)" and "Unnamed property(3)".
						this.columnHeaders = new ArrayList<>(this.columnHeaders);
						for (int propIdx = 2; propIdx < firstLineSplitted.length; propIdx++){
							this.columnHeaders.add("Unnamed property(" + propIdx + ")");
						}
					}
					this.reader.reset();
					return;
				}
			} catch (InvalidSmilesException ise){
				//The first column is not a valid SMILES-string, treat the line as a header
				log.debug("Header detected in SMILES file");
			}

			//Likely a header
			//Read header
			this.explicitHeader = true;
			this.columnHeaders = new ArrayList<>();
			this.columnHeaders.add("SMILES");
			// The header's first column is always renamed "SMILES", whatever text it holds.
			// Blank header cells get a numbered name.
			for (int colNum = this.columnHeaders.size(); colNum < firstLineSplitted.length; colNum++){
				if (firstLineSplitted[colNum] == null || firstLineSplitted[colNum].trim().isEmpty()){
					this.columnHeaders.add("Unnamed property(" + colNum + ")");
				} else {
					this.columnHeaders.add(firstLineSplitted[colNum].trim());
				}
			}
			log.debug("Detected headers in SMILES file: " + this.columnHeaders);

		} catch (IOException e1) {
			log.debug("Could not parse any header line in SMILES file");
		}
	}
	
	@Override
	public boolean hasNext() {
		if (this.hasBuffered){
			return true;
		}
		// Gives up once more than 20 lines have been read without a valid molecule. This keeps a
		// non-SMILES file from being scanned to its end.
		if (!this.validMoleculeSeen && this.linesRead > 20){
			throw new IllegalArgumentException("There was no valid SMILES in the first 20 lines of the given file, aborting..");
		}
		try {
			String line = this.reader.readLine();
			this.linesRead++;
			if (line == null){
				this.hasBuffered = false;
				return false;
			}
			
			String[] parts = line.split("\t");
			
			// Lines with an empty first column are skipped by recursion, and each skipped line
			// counts toward the 20-line limit.
			if (parts.length == 0 || parts[0].length() <= 0){
				return this.hasNext();
			}
			
			this.currentContainer = this.parser.parseSmiles(parts[0]);
			MoleculePreparer.prepare(this.currentContainer);
			
			currentContainer.setProperty("SMILES", parts[0]);
			
			//Inserting names if there are more values than columns
			if (!this.explicitHeader && parts.length > this.columnHeaders.size()){
				for (int colNum = this.columnHeaders.size(); colNum < parts.length; colNum++){
					this.columnHeaders.add("Unnamed property(" + colNum + ")");
				}
			}
			
			if (parts.length + 1 < this.columnHeaders.size()){
				//This line is missing some column (compared to header)
				log.debug("Parsed a line with different amount of columns compared to header row (not setting any properties for this molecule)");
			}
			
			// Empty cells are not set. Column 0 overwrites "SMILES" with the same text.
			for (int i = 0; i < this.columnHeaders.size() && i < parts.length; i++){
				if (!parts[i].isEmpty()){
					currentContainer.setProperty(this.columnHeaders.get(i), parts[i].trim());
				}
			}
			
			this.validMoleculeSeen = true;
			
			this.hasBuffered = true;
			return true;
		} catch (IOException e) {
			return false;
		} catch (InvalidSmilesException ise){
			log.debug("Skipped one line in SMILES-file");
		} catch (CDKException ce){ 
			//We just continue - since this one molecule was not possible to parse
			log.debug("Skipped one line due to CDK could not configure the molecule properly");
		} 
		// After a skipped line, the search goes on. Each skip adds a recursion level, which the
		// 20-line limit bounds until a valid molecule has been seen.
		if (!this.hasBuffered){
			return this.hasNext();
		}
		return true;
	}

	@Override
	public IAtomContainer next() {
		// Calling next alone also works: it reads ahead through hasNext, then clears the buffer so
		// the same molecule is not returned twice.
		if (this.hasBuffered){
			this.hasBuffered=false;
			return this.currentContainer;
		} else {
			if (this.hasNext()){
				this.hasBuffered=false;
				return this.currentContainer;
			}
			throw new NoSuchElementException();
		}
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

}

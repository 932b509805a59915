package com.rennevik.modeling.io.chemreader;

import com.rennevik.modeling.commons.FileUtils2;

import java.io.IOException;
import java.net.URI;
import java.util.Iterator;
import java.util.List;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.io.iterator.IteratingSDFReader;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A factory for reading SDF or SMILES files. If the SDF file has additional properties information it is possible to
 * select an activity label. For SMILES files, properties are allowed, although only one explicitly named variable may
 * be used for activity.
 *
 */
public class MolReaderFactory {

	/** The Constant logger. */
	private static final Logger logger = LoggerFactory.getLogger(MolReaderFactory.class);


	
    /**
     * A singleton builder
     */
    private static IChemObjectBuilder builder = SilentChemObjectBuilder.getInstance();
   
    
	/**
	 * Get an Iterator with molecules from standard SDF or SMILES file
	 * @param file
	 *           the file URL
	 * @return the iterator over molecules in the file
	 * @throws IOException
	 *            if the sdf file cannot be read
	 */
	public static Iterator<IAtomContainer> getIterator(URI file) throws IOException {
		return getIterator(file, builder);
	}

	/**
	 * Get an Iterator with molecules from standard SDF or SMILES file
	 * @param file
	 *           the file URL
	 * @param builder
	 *            the molecule builder to use
	 * @return the iterator over molecules in the file
	 * @throws IOException
	 *            if the file cannot be read
	 */
	public static Iterator<IAtomContainer> getIterator(URI file, IChemObjectBuilder builder) throws IOException {
		// Checked up front so an unreadable URI fails with an IOException before any format
		// probing is attempted.
		if (!FileUtils2.canRead(file)){
			throw new IOException("URI "+file+" cannot be read");
		}
		
		
		// Each probe and each reader opens its own new stream, so whatever a probe reads does not
		// shift the start of the stream handed to the reader.
		if (ChemFileParserUtils.isSMILESFile(FileUtils2.getInputStream(file))) {
			logger.debug("Found standard SMILES file");
			return new IteratingSMILESWithPropertiesReader(FileUtils2.getInputStream(file), builder);
		}
		logger.debug("The ChemFile was not SMILES, try as SDF");
		// SDF is the fallback for anything not detected as SMILES; true makes the CDK reader skip
		// entries it cannot parse.
		return new IteratingSDFReader(FileUtils2.getInputStream(file), builder, true);
	}

	/**
	 * Get an iterator over molecules from SDF or SMILES file and specify activity
	 * 
	 * @param file 
	 *           the file URL
	 * @param propertyName
	 *            the activity property name
	 * @param classificationTexts
	 *            A list with verbal descriptions corresponding to possible classifications
	 * @return the iterator over molecules
	 * @throws IOException
	 *            if problem in reading file
	 * @throws IllegalArgumentException if Property name is not given
	 */
	public static IteratingMolAndActivityReader getIteratorWithActivity(URI file, String propertyName, List<String> classificationTexts)
	throws IOException, IllegalArgumentException {
		return getIteratorWithActivity(file, propertyName, classificationTexts, builder);
	}

	/**
	 * Get an iterator over molecules from a SDF or SMILES file and specify activity property
	 * @param file
	 *            the file URL
	 * @param propertyName
	 *            the activity property name
	 * @param classificationTexts
	 *            A list with verbal descriptions corresponding to possible classifications
	 * @param builder
	 *            the molecule builder to use
	 * @return the iterator over molecules
	 * @throws IOException
	 *            if problems in reading file
	 * @throws IllegalArgumentException if Property name is not given
	 */
	@SuppressWarnings("unchecked")
	public static IteratingMolAndActivityReader getIteratorWithActivity(URI file, String propertyName, List<String> classificationTexts, IChemObjectBuilder builder)
	throws IOException, IllegalArgumentException {

		Iterator<IAtomContainer> tmpiter = getIterator(file, builder);
		
		if (tmpiter instanceof IteratingSMILESWithPropertiesReader){
			@SuppressWarnings("rawtypes")
			List columnHeaders = ((IteratingSMILESWithPropertiesReader) tmpiter).getColumnHeaders();
			// With no explicit name, activity defaults to the second header column, so the header
			// must have at least two columns or get(1) throws.
			if (propertyName==null || propertyName.trim().isEmpty()){
				logger.debug("No expicity property set, the activity property that will be used is: " +(String) columnHeaders.get(1));
				
				return new IteratingMolAndActivityReader(tmpiter, (String) columnHeaders.get(1), classificationTexts );
			} else {
				// An explicit name must equal a header entry exactly (case-sensitive); otherwise
				// this method throws instead of guessing a column.
				if (columnHeaders.contains(propertyName)){
					logger.debug("Expicity property set: "+propertyName);
					return new IteratingMolAndActivityReader(tmpiter, propertyName, classificationTexts );
				} else {
					throw new IllegalArgumentException("The property does not match any of the columns in the SMILES header");
				}
			}
		} else if ((propertyName!=null) && !(propertyName.trim().isEmpty())){
			return new IteratingMolAndActivityReader(tmpiter, propertyName, classificationTexts );
		} else {
			throw new IllegalArgumentException("Must give a property name for SDF and JSON data");
		}
	}
}

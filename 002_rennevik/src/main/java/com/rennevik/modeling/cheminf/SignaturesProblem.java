package com.rennevik.modeling.cheminf;

import com.rennevik.modeling.chem.access.AccessGuard;
import com.rennevik.modeling.chem.AtomContainerPreparer;
import com.rennevik.modeling.chem.SignatureExtractor;
import com.rennevik.modeling.data.FeatureConverter;
import com.rennevik.modeling.data.ISparseFeature;
import com.rennevik.modeling.data.Problem;
import com.rennevik.modeling.data.SparseFeature;
import com.rennevik.modeling.data.SparseMatrix;
import com.rennevik.modeling.ICPDataset;
import com.rennevik.modeling.encryption.BaseEncryptionSpec;
import com.rennevik.modeling.encryption.IEncryptionSpec;
import com.rennevik.modeling.io.chemreader.IteratingMolAndActivityReader;
import com.rennevik.modeling.io.chemreader.MolReaderFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.javatuples.Pair;
import org.json.simple.JSONObject;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Problem for molecular data. It generates its own features based on
 * Signatures-descriptors, and add these on top of the given {@link Problem}.
 * 
 */
public class SignaturesProblem extends Problem {
	private static final Logger logger = LoggerFactory.getLogger(SignaturesProblem.class);
	
	/**
	 * Global list of signatures, the feature ID of a signature is its index + 1
	 */
	private List<String> signatures;
	
	/**
	 * Holds a map between Signatures and their unique numeric feature ID
	 */
	private Map<String, Integer> signature2ID;
	
	private int startHeight, endHeight;
	
	public SignaturesProblem() {
		this(1, 3);
	}
	
	public SignaturesProblem(List<String> signatures, int startHeight, int endHeight) {
		this(startHeight, endHeight);
		this.signatures = new ArrayList<>();
		this.signatures.addAll(signatures);
		buildSignatureIndex();
	}
	
	/**
	 * Heights must be non-negative, and start must not exceed end. Equal values are allowed, for
	 * example (2, 2).
	 */
	public SignaturesProblem(int startHeight, int endHeight) {
		if (startHeight < 0 || endHeight < 0)
			throw new IllegalArgumentException("Start height and end height must be larger than 0");
		if (startHeight > endHeight)
			throw new IllegalArgumentException("Signature end height cannot be lower than start height");
		this.startHeight = startHeight;
		this.endHeight = endHeight;
		this.signatures = new ArrayList<>();
		this.signature2ID = new HashMap<>();
	}
	
	@Override
	public SignaturesProblem clone() {
		// The constructor copies the signature list and rebuilds the map. Dataset and y come from
		// super.clone(), so how deep they are copied depends on Problem.clone.
		SignaturesProblem clone = new SignaturesProblem(this.signatures, this.startHeight, this.endHeight);
		Problem tmp = super.clone();
		
		clone.setDataset(tmp.getDataset());
		clone.setY(tmp.getY());
		
		return clone;
	}
	
	public List<String> getSignatures() {
		return signatures;
	}
	
	/**
	 * Set the signatures to use in this signature problem.
	 * @param signatures New signatures, given as e.g. [c[c[cHBr]Br]Br]Br
	 */
	public void setSignatures(List<String> signatures) {
		if (signatures == null)
			this.signatures = new ArrayList<>();
		else
			this.signatures = new ArrayList<>(signatures);
		buildSignatureIndex();
	}
	
	/**
	 * Returns the starting height of the signatures problem
	 */
	public int getStartHeight() {
		return this.startHeight;
	}	
	
	/**
	 * Set the starting height of the signatures problem.
	 * @param startHeight
	 */
	public void setStartHeight(int startHeight) {
		// No check is made here, so the start height can be set above the end height, unlike in
		// the constructor.
		this.startHeight = startHeight;
	}
	
	/**
	 * Returns the ending height of the signatures problem
	 */
	public int getEndHeight() {
		return this.endHeight;
	}
	
	/**
	 * Set the ending height of the signatures problem.
	 * @param endHeight
	 */
	public void setEndHeight(int endHeight) {
		this.endHeight = endHeight;
	}
	
	public Map<String, Integer> getSignature2ID() {
		return signature2ID;
	}
	
	/**
	 * Builds an index (Map) between Signature and numeric id number
	 */
	private void buildSignatureIndex() {
		// IDs start at 1 and follow list order. Example: ["a","b"] gives a→1 and b→2. Any change
		// to the order of signatures changes every feature ID.
		this.signature2ID = new HashMap<>();
		int i = 1;
		for (String signature : this.signatures) {
			signature2ID.put(signature, i);
			i++;
		}
	}
	
	/**
	 * Alter the currently stored {@link Problem} (note that the global signature list is not modified)
	 * @param p The new Problem
	 * @throws IllegalArgumentException If the Problem is not valid, then the method fails
	 */
	public void setProblem(Problem p) throws IllegalArgumentException {
		if (p == null)
			throw new IllegalArgumentException("The new problem cannot be null");
		if (p.getDataset() == null)
			throw new IllegalArgumentException("dataset is null");
		if (p.getY() == null)
			throw new IllegalArgumentException("y is null");
		// Dataset and y must have one entry per record. y is assigned directly, so the list is
		// shared with p.
		if (p.getY().size() != (p.getDataset().size()))
			throw new IllegalArgumentException("dataset and y is of different size");
		this.setDataset(p.getDataset());
		this.y = p.getY();
	}
	
	/**
	 * Converts a structure to a list of LibLinearNodes. This depends on
	 * the current global Signature-list
	 * @param mol Molecule to convert
	 * @throws CDKException
	 * @throws IllegalAccessError
	 */
	public ISparseFeature[] convertToSparseFeatures(IAtomContainer mol) throws CDKException, IllegalAccessError {
		logger.trace("Converting atomcontainer to LibLinearNodes");
		AtomContainerPreparer.prepare(mol);
		// This fails when the list or the map is empty. Molecules can only be mapped onto an
		// existing signature set; no new signatures are added.
		if (signatures == null || signatures.isEmpty() || signature2ID == null || signature2ID.isEmpty())
			throw new IllegalAccessError("No signatures in global list");
		@SuppressWarnings("unchecked")
		Map<String, Double> moleculeSignatures = SignatureExtractor.generateSignatures(mol, startHeight, endHeight);
		List<ISparseFeature> result = new ArrayList<>();
		Integer id;
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Double> signatureOfMolecule : moleculeSignatures.entrySet()) {
			// Signatures not in the global list are dropped, so a row can end up empty. The list
			// is never extended here.
			if ((id = this.signature2ID.get(signatureOfMolecule.getKey())) != null) {
				result.add(new FeatureConverter(id, signatureOfMolecule.getValue()));
				sb.append(signatureOfMolecule.getKey() + ", ");
			} else {
				logger.trace("Signature " + signatureOfMolecule + " generated but not found in the global list");
			}
		}
		// Keep the features sorted by their ID
		Collections.sort(result);
		logger.trace("Generated signatures: " + sb.toString());
		if (result.isEmpty())
			logger.debug("No signatures descriptors found for molecule");
		
		return result.toArray(new FeatureConverter[0]);
	}
	
	/**
	 * Converts a list of {@link IAtomContainer} into a {@link SparseMatrix}
	 * @param mols List of IAtomContainers
	 */
	public SparseMatrix convertToSparseFeatures(List<IAtomContainer> mols) throws IllegalAccessException {
		logger.trace("Converting a list of mols into a SparseMatrix");
		return convertToSparseFeatures(mols.iterator());
	}
	
	/**
	 * Converts an iterator of {@link IAtomContainer} into a {@link SparseMatrix}
	 * @param mols Iterator of IAtomContainers
	 */
	public SparseMatrix convertToSparseFeatures(Iterator<IAtomContainer> mols) throws IllegalAccessException {
		logger.trace("Converting an iterator of mols into a SparseMatrix");
		
		SparseMatrix result = new SparseMatrix();
		IAtomContainer ac;
		List<Integer> failedConvertions = new ArrayList<>();
		int i = 0;
		while (mols.hasNext()) {
			ac = mols.next();
			try {
				// A CDKException skips only that molecule, and its 0-based position goes into the
				// failure list. The returned matrix then has fewer rows than there were input
				// molecules.
				result.appendData(convertToSparseFeatures(ac));
			} catch (CDKException e) {
				logger.debug("got a CDK exception", e);
				failedConvertions.add(i);
			}
			i++;
		}

		logger.debug("Successfully converted " + result.getNumRecords() +" molecules to sparse records");
		if (!failedConvertions.isEmpty()) {
			logger.info("Failed converting the following molecules to Sparse Features (starting from index 0): " + failedConvertions);
		}

		return result;
	}
	
	@Override
	public boolean equals(Object o) {
		logger.debug("Comparing two SignaturesProblems");
		if (o == this)
			return true;
		
		if (!(o instanceof SignaturesProblem)) {
			logger.debug("The other object is not a SignaturesProblem");
			return false;
		}
		
		SignaturesProblem other = (SignaturesProblem) o;
		
		if (this.startHeight != other.startHeight) {
			logger.debug("startHeight does not match: " + this.startHeight + " vs. " + other.startHeight);
			return false;
		}
		
		if (this.endHeight != other.endHeight) {
			logger.debug("endHeight does not match: " + this.endHeight + " vs. " + other.endHeight);
			return false;
		}
		
		// Both size and per-index equality are checked, because a signature's position is its
		// feature ID.
		if (this.signatures.size() != other.signatures.size()) {
			logger.debug("The signatures-lists does not match (different sizes)");
			return false;
		}
		
		for (int i = 0; i < this.signatures.size(); i++) {
			if (!this.signatures.get(i).equals(other.signatures.get(i))) {
				logger.debug("Signatures list does not match, index " + i + " has different signatures: " + this.signatures.get(i) + " vs. " + other.signatures.get(i));
				return false;
			}
		}
		
		if (!this.signature2ID.equals(other.signature2ID)) {
			logger.debug("The signatures_helper is not the same in the two objects");
			return false;
		}
		
		return super.equals(other);
	}
	
	@SuppressWarnings("unchecked")
	public void fromMolsIterator(Iterator<Pair<IAtomContainer, Double>> molsIterator) throws IllegalArgumentException, IllegalAccessException {
		// The access check runs before any molecule is read or the problem is changed.
		AccessGuard.checkAccess();
		IAtomContainer mol;
		Double activity;
		Pair<IAtomContainer, Double> pair;
		int skippedDueToCDKError = 0;
		while (molsIterator.hasNext()) {
			try {
				pair = molsIterator.next();
				mol = pair.getValue0();
				activity = pair.getValue1();
				
				// Molecules that are null or have fewer than 5 atoms are dropped silently. They
				// add no row and no y value, and they are not counted as skipped.
				if (mol == null || mol.getAtomCount() < 5) continue;
				AtomContainerPreparer.prepare(mol);
				
				Map<String, Double> tmpSignatures = SignatureExtractor.generateSignatures(mol, this.startHeight, this.endHeight);
				List<ISparseFeature> signatureNodes = new ArrayList<>();
				
				//Next free ID for signatures not yet in the global list
				int currentSignatureIndex = this.signatures.size()+1;
				
				for (String signature : tmpSignatures.keySet()) {
					if (signature2ID.containsKey(signature)) {
						signatureNodes.add(new SparseFeature(this.signature2ID.get(signature), tmpSignatures.get(signature)));
					} else {
						this.signatures.add(signature);
						this.signature2ID.put(signature, currentSignatureIndex);
						signatureNodes.add(new SparseFeature(this.signature2ID.get(signature), tmpSignatures.get(signature)));
						currentSignatureIndex++;
					}
				}			
				
				// Signatures come from a map in no fixed order. Sorting puts the features in
				// ascending ID order in the row.
				Collections.sort(signatureNodes);
				ISparseFeature[] inputVector = signatureNodes.toArray(new ISparseFeature[0]);
				// The y value and the matrix row are appended together, so y.size() always equals
				// the number of rows added here. A CDKException thrown before this point leaves
				// both unchanged.
				y.add(activity);
				this.matrix.appendData(inputVector);
			} catch (CDKException e) {
				logger.debug("Faild in CDK", e);
				++skippedDueToCDKError;
			}
		}
		StringBuilder parseResults = new StringBuilder();
		parseResults.append("Parse of chemical file done. ");
		if (skippedDueToCDKError > 0)
			parseResults.append("Skipped " + skippedDueToCDKError + " molecules due to CDK-error applying aromatisity.");
		logger.debug(parseResults.toString());
		
		// An empty y after the loop means no molecule was loaded. If the iterator is a file
		// reader, its skip counters give a more specific message than the generic one.
		if (this.y.isEmpty() && molsIterator instanceof IteratingMolAndActivityReader) {
			IteratingMolAndActivityReader iteratingReader = (IteratingMolAndActivityReader) molsIterator;
			logger.debug("Could not load any molecules/data when loading SignaturesProblem from ChemFile");
			if (iteratingReader.getIsSDFile() && iteratingReader.isClassification()) {
				logger.debug("IteratingMolAndAcitivityReader was sent with SDF and Classification settings, skipped " + iteratingReader.getMolsSkippedDueToMissingActivity() + " molecules due to missing activity in the file");
				throw new IllegalArgumentException("Could not load any molecules from SDF file, skipped " + iteratingReader.getMolsSkippedDueToMissingActivity() + " molecules due to missing activity in the file (have property and labels been set correctly?)");
			} else if (iteratingReader.getIsSDFile()) {
				logger.debug("IteratingMolAndAcitivityReader was sent with SDF and Regression settings, skipped " + iteratingReader.getMolsSkippedDueToMissingActivity() + " molecules due to missing activity in the file, " + iteratingReader.getMolsWithNumberFormatException() + " from which could not be parsed as floating point number");
				throw new IllegalArgumentException("Could not load any molecules from SDF file, skipped " + iteratingReader.getMolsSkippedDueToMissingActivity() + " molecules due to missing activity in the file (have property been set correctly?)");
			} else if (iteratingReader.getIsSMILESFile() && iteratingReader.isClassification()) {
				logger.debug("IteratingMolAndAcitivityReader was sent with SMILES and Classification settings, skipped " + iteratingReader.getMolsSkippedDueToMissingActivity() + " molecules due to missing activity in the file");
				throw new IllegalArgumentException("Could not load any molecules from SMILES file, skipped " + iteratingReader.getMolsSkippedDueToMissingActivity() + " molecules due to missing activity (have labels and property been set correctly?)");
				
			} else {
				logger.debug("IteratingMolAndAcitivityReader was sent with SMILES and Regression settings, skipped " + iteratingReader.getMolsSkippedDueToMissingActivity() + " molecules due to missing activity in the file, " + iteratingReader.getMolsWithNumberFormatException() + " from which could not be parsed as floating point number");
				throw new IllegalArgumentException("Could not load any molecules from SMILES file, skipped " + iteratingReader.getMolsSkippedDueToMissingActivity() + " molecules due to missing activity (have property been set correctly?)");
			}
		} else if (this.y.isEmpty()) {
			throw new IllegalArgumentException("Could not add any molecules from the molecule iterator");
		}
	}

	/**
	 * Read in a new problem from a {@link IteratingMolAndActivityReader}.<br>
	 * If the problem already contains signatures, these signatures will be used
	 * to build the sparse representation of the X values. If the no signatures are
	 * present in the problem, they are generated and saved in internal representation.
     *
	 * @param filename
	 * @param property
	 * @throws IOException
	 */
	public void fromChemFile(URI filename, String property) throws IllegalArgumentException, IOException, IllegalAccessException {
		fromChemFile(filename, property, null);
	}
	
	/**
	 * Read in a new problem from a {@link IteratingMolAndActivityReader}.<br>
	 * If the problem already contains signatures, these signatures will be used
	 * to build the sparse representation of the X values. If the no signatures are
	 * present in the problem, they are generated and saved in internal representation.<br>
	 * This method also accepts a List<String> containing labels, used when the
	 * reader treats the data as a classification problem. Each label must be
	 * present among the parsed molecules.
	 * @param filename
	 * @param property The activity property
	 * @param labels The class labels, or null for regression
	 * @throws IOException
	 * @throws IllegalArgumentException
	 */
	public void fromChemFile(URI filename, String property, List<String> labels) throws IOException, IllegalArgumentException, IllegalAccessException {
		IteratingMolAndActivityReader molsIterator = null;
		try {
			molsIterator = MolReaderFactory.getIteratorWithActivity(filename, property, labels);
			// Calling hasNext() here forces the reader to make its first read inside this try.
			// Format and activity errors then surface as an IllegalArgumentException while the
			// reader is still in scope to report its counters.
			molsIterator.hasNext();
		} catch (IllegalArgumentException e) {
			logger.debug("Could not load any molecules/data when loading SignaturesProblem from ChemFile");
			// A null reader means the factory itself threw. There are no counters to report, so
			// the original exception is rethrown unchanged.
			if (molsIterator == null) {
				if (e.getMessage() != null && e.getMessage().contains("property"))
					logger.debug("fromChemFile called with SDF-file without giving a property");
				throw e;
			} else if (molsIterator.getIsSDFile() && molsIterator.isClassification()) {
				logger.debug("IteratingMolAndAcitivityReader was sent with SDF and Classification settings, skipped " + molsIterator.getMolsSkippedDueToMissingActivity() + " molecules due to missing activity in the file");
				throw new IllegalArgumentException("Could not load any molecules from SDF file, skipped " + molsIterator.getMolsSkippedDueToMissingActivity() + " molecules due to missing activity in the file (have property and labels been set correctly?)");
			} else if (molsIterator.getIsSDFile()) {
				logger.debug("IteratingMolAndAcitivityReader was sent with SDF and Regression settings, skipped " + molsIterator.getMolsSkippedDueToMissingActivity() + " molecules due to missing activity in the file, " + molsIterator.getMolsWithNumberFormatException() + " from which could not be parsed as floating point number");
				throw new IllegalArgumentException("Could not load any molecules from SDF file, skipped " + molsIterator.getMolsSkippedDueToMissingActivity() + " molecules due to missing activity in the file (have property been set correctly?)");
			} else if (molsIterator.getIsSMILESFile() && molsIterator.isClassification()) {
				logger.debug("IteratingMolAndAcitivityReader was sent with SMILES and Classification settings, skipped " + molsIterator.getMolsSkippedDueToMissingActivity() + " molecules due to missing activity in the file");
				throw new IllegalArgumentException("Could not load any molecules from SMILES file, skipped " + molsIterator.getMolsSkippedDueToMissingActivity() + " molecules due to missing activity (have labels and property been set correctly?)");
				
			} else {
				logger.debug("IteratingMolAndAcitivityReader was sent with SMILES and Regression settings, skipped " + molsIterator.getMolsSkippedDueToMissingActivity() + " molecules due to missing activity in the file, " + molsIterator.getMolsWithNumberFormatException() + " from which could not be parsed as floating point number");
				throw new IllegalArgumentException("Could not load any molecules from SMILES file, skipped " + molsIterator.getMolsSkippedDueToMissingActivity() + " molecules due to missing activity (have property been set correctly?)");
			}
		}
		fromMolsIterator(molsIterator);
		
		StringBuilder parseResults = new StringBuilder();
		
		if (molsIterator.getIsSDFile()) {
			
			parseResults.append("The file was in SDF-format and contained " + this.y.size() + " valid molecules with activity. ");
		} else if (molsIterator.getIsSMILESFile()) {
			
			parseResults.append("The file was in SMILES-format and contained " + this.y.size() + " valid molecules with activity. ");
		}
		
		if (molsIterator.getMolsSkippedDueToMissingActivity() > 0) {
			parseResults.append("Skipped " + molsIterator.getMolsSkippedDueToMissingActivity() + " molecules due to missing activity.");
		}
		logger.debug(parseResults.toString());
		
		// The checks run in order. Missing-activity skips take priority; otherwise a
		// format-specific fallback fires whenever nothing was parsed.
		if (this.y.size() <= 0 && molsIterator.getMolsSkippedDueToMissingActivity() > 0) {
			//Some molecules were skipped, and all molecules were skipped
			throw new IllegalArgumentException("No molecules with property '" + property + "' could be parsed.");
		} else if (this.y.size() <= 0 && molsIterator.getIsSDFile()) {
			//No other scenarios triggered, need to throw a fallback exception, to ensure the method fails if the constructed problem is unusable with a descriptive message
			throw new IllegalArgumentException("Could not parse any valid molecules in given SDFile, please check your input");
		} else if (this.y.size() <= 0 && molsIterator.getIsSMILESFile()) {
			throw new IllegalArgumentException("Could not parse any valid molecules in given SMILES-file, please check your input");
		}
		//If none of the above cases matched, then we may continue
		
		StringBuilder sb = new StringBuilder();
		sb.append("Parsed: ");
		sb.append(this.y.size());
		sb.append(" molecules from ");
		sb.append(molsIterator.getIsSDFile() ? "SDFile." : "SMILES file." );
		
		
		// In classification, y holds label indices as doubles. Example: with labels ["A","B"], y
		// values 0.0 and 1.0 are counted as 'A' and 'B'. labels must not be null here.
		if (molsIterator.isClassification()) {
				List<Integer> classLabelCounts = new ArrayList<Integer>();
				int labelNum = 0;
				for (int i = 0; i < labels.size() ; i++) {
					labelNum = Collections.frequency(this.y, Double.valueOf(i));
					classLabelCounts.add(Integer.valueOf(labelNum));
					
				}
				sb.append(" Detected labels: ");
				for (int i = 0; i < labels.size() ; i++) {
					sb.append("'");
					sb.append(labels.get(i));
					sb.append("'=");
					sb.append(classLabelCounts.get(i));
					if(i < labels.size() - 1) {
						sb.append(", ");
					}
				}
				logger.info(sb.toString());
				
				//Verify that classLabelCounts does not contain any zero-valued counts --> Invalid input
				for (int i = 0; i < labels.size(); i++) {
					if (classLabelCounts.get(i) <= 0) {
						//This class labels class-count is zero, which is invalid input
						throw new IllegalArgumentException("Number of objects with class label '" + labels.get(i) + "' cannot be empty");
					}
				}
		} else { //Else, the problem has no labels (regression)
			if (molsIterator.getMolsSkippedDueToMissingActivity() > 0) {
				sb.append(" Skipped ");
				sb.append(molsIterator.getMolsSkippedDueToMissingActivity());
				sb.append(" molecules due to missing activity.");
			}
			logger.info(sb.toString());
		}

	}
	
	/**
	 * Read signatures from file (plain-text or gzipped file). Existing signatures are cleared.
	 * @param is
	 * @throws IOException
	 */
	public void readSignatures(InputStream is) throws IOException, IllegalAccessException { 
		readSignatures(is, null);
	}
	
	/**
	 * Read signatures from file (which may be encrypted). Existing signatures are cleared.
	 * @param is
	 * @param es
	 * @throws IOException
	 */
	public void readSignatures(InputStream is, IEncryptionSpec es) throws IOException, IllegalAccessException {
		// The old signatures are cleared before any reading happens, so a failed read leaves the
		// problem with no signatures.
		this.signatures.clear();
		this.signature2ID.clear();
		// The stream is buffered so the encryption checks can inspect the start of the stream, and
		// the same buffered stream is then used for reading.
		BufferedInputStream bis = new BufferedInputStream(is);
		boolean signaturesAreEncrypted = false;
		
		// An encrypted stream with no spec is refused before any read is attempted.
		if (es == null && BaseEncryptionSpec.isEncrypted(bis)) {
			logger.debug("Called readSignatures on encrypted signatures-stream, with no EncryptionSpec");
			throw new IllegalAccessException("Tried to read encrypted signatures without encryption-key");
		} else if (es != null && es.isStreamEncryptedSpecific(bis)) {
			signaturesAreEncrypted = true;
		}
		
		if (signaturesAreEncrypted) {
			try {
				logger.debug("Trying to read encrypted signatures");
				this.signatures = SignatureExtractor.readSignatures(es.decryptStream(bis));
			} catch (IllegalAccessException e) {
				/*
				 * An "Invalid key" message indicates that we had the wrong key for the file
				 */
				if (e.getMessage().contains("Invalid key")) {
					throw new IllegalAccessException("The signatures file is encrypted, but with a different key than yours");
				}
				//Throw it forward
				logger.debug("Got an exception trying to read in an encrypted signatures-file, exception-msg: ", e);
				throw e;
			} catch (IOException e) {
				/*
				 * A BadPaddingException is taken as the file being encrypted with another key
				 */
				if (e.getMessage().contains("javax.crypto.BadPaddingException")) {
					throw new IllegalAccessException("The signautres file is encrypted, but with a different key than yours");
				} else {
					//Throw it forward
					throw e;
				}
			}
		} else { //Not encrypted signatures
			logger.debug("Trying to read plain-text or compressed signatures");
			this.signatures = SignatureExtractor.readSignatures(ICPDataset.getUncompressedStream((InputStream) bis));
		}
		
		// The map is rebuilt because the list was replaced. Without this step signature2ID would
		// stay empty after the clear above.
		buildSignatureIndex(); //Rebuild the Signature->id-map to match new signatures in memory
		
		logger.debug("Read " + this.signatures.size() + " signatures. Detected startHeight=" + this.startHeight + " and endHeight=" + this.endHeight);
	}
	
	/**
	 * Write signatures (in plain text or gzip) to given stream
	 * @param os Output stream to write to
	 * @param compress Whether the signatures should be compressed or not
	 * @throws IOException
	 */
	public void writeSignatures(OutputStream os, boolean compress) throws IOException, IllegalAccessException {
		AccessGuard.checkAccess();
		// The GZIPOutputStream wraps the caller's stream. Whether the gzip trailer is written
		// depends on SignatureExtractor.writeSignatures closing or finishing the stream.
		if (compress) {
			os = new GZIPOutputStream(os);
		}
		SignatureExtractor.writeSignatures(this.signatures, os);
	}
	
	/**
	 * Write the signatures of the problem to the given output stream. Will write in encrypted format.
	 * @param os The OutputStream to write signatures to. The stream is closed at the end of the method.
	 * @throws IOException
	 */
	public void writeSignaturesEncrypted(OutputStream os, IEncryptionSpec spec) throws IllegalAccessException, IOException {
		AccessGuard.checkAccess();
		// Try-with-resources closes the encrypting stream, and with it os.
		try (OutputStream encrypted = spec.encryptStream(os)) {
			SignatureExtractor.writeSignatures(signatures, encrypted);
		}
	}
	
	/**
	 * Join with another {@link SignaturesProblem}. Does a shallow copy of the
	 * other Problem.<br>
	 * The signatures of the two SignaturesProblems have to match (the smaller signature list
	 * must be the start of the bigger one), or else this method will throw an
	 * exception.
	 * @param other Other SignaturesProblem
	 * @throws IllegalArgumentException If the other problem has not the same signatures as this problem
	 */
	public void joinShallow(SignaturesProblem other) throws IllegalArgumentException {
		if (other == this)
			throw new IllegalArgumentException("Cannot join the SignaturesProblem with itself");
		
		//First do checks
		if (other.signatures == null || other.signatures.isEmpty())
			throw new IllegalArgumentException("The other SignaturesProblem has no signatures");
		// If this problem has no signatures, it adopts the other's heights, list and map by
		// reference, so both objects then share them.
		if (this.signatures == null || this.signatures.isEmpty()) {
			super.joinShallow(other);
			this.startHeight = other.startHeight;
			this.endHeight = other.endHeight;
			this.signatures = other.signatures;
			this.signature2ID = other.signature2ID;
			return;
		}
		
		if (other.startHeight != this.startHeight)
			throw new IllegalArgumentException("The signature start height do not match in the two problems");
		
		if (other.endHeight != this.endHeight)
			throw new IllegalArgumentException("The signature end height do not match in the two problems");
		
		//Make sure both lists start with the same sequence
		List<String> biggerList;
		List<String> smallerList;
		boolean magicList = false;
		// When both lists have equal size, the other's list counts as the bigger one and is
		// adopted after the join.
		if (this.signatures.size() > other.signatures.size()) {
			magicList = true;
			biggerList = this.signatures;
			smallerList = other.signatures;
		} else {
			magicList = false;
			biggerList = other.signatures;
			smallerList = this.signatures;
		}
		
		// The smaller list must equal the start of the bigger one. Then every ID in both problems
		// maps to the same signature, and rows from either side stay valid.
		if (!smallerList.equals(biggerList.subList(0, smallerList.size())))
			throw new IllegalArgumentException("The signatures in the two models are not matching");
		
		//Do the join
		super.joinShallow(other);
		
		// magicList is true when this list is strictly longer. Otherwise this problem takes the
		// other's list and map, sharing them by reference.
		if (!magicList) { //If the biggest list is in "this"-object, then we may keep it
			this.signatures = other.signatures;
			this.signature2ID = other.signature2ID;
		}
	}
	
	/**
	 * Joins another problem with this problem. If the signatures do not match,
	 * an exception will be thrown. The data is joined the same way as in
	 * {@link #joinShallow(SignaturesProblem)}.
	 * @param other Other Problem to combine with
	 */
	public void join(SignaturesProblem other) throws IllegalArgumentException {
		if (other == this)
			throw new IllegalArgumentException("Cannot join the SignaturesProblem with itself");
		
		//First do checks
		if (other.signatures == null || other.signatures.isEmpty())
			throw new IllegalArgumentException("The other SignaturesProblem has no signatures");
		if (this.signatures == null || this.signatures.isEmpty()) {
			super.joinShallow(other);
			this.startHeight = other.startHeight;
			this.endHeight = other.endHeight;
			this.signatures = other.signatures;
			this.signature2ID = other.signature2ID;
			return;
		}
		
		if (other.startHeight != this.startHeight)
			throw new IllegalArgumentException("The signature start height do not match in the two problems");
		
		if (other.endHeight != this.endHeight)
			throw new IllegalArgumentException("The signature end height do not match in the two problems");
		
		//Make sure both lists start with the same sequence
		List<String> biggerList;
		List<String> smallerList;
		boolean magicList = false;
		if (this.signatures.size() > other.signatures.size()) {
			magicList = true;
			biggerList = this.signatures;
			smallerList = other.signatures;
		} else {
			magicList = false;
			biggerList = other.signatures;
			smallerList = this.signatures;
		}
		
		if (!smallerList.equals(biggerList.subList(0, smallerList.size())))
			throw new IllegalArgumentException("The signatures in the two models are not matching");
		
		//Do the join
		super.joinShallow(other);
		
		if (!magicList) { //If the biggest list is in "this"-object, then we may keep it
			this.signatures = other.signatures;
			this.signature2ID = other.signature2ID;
		}
	}
	
	public JSONObject getProperties() throws IllegalAccessException {
		JSONObject signatureProperties = new JSONObject();
		signatureProperties.put("signatures.min.height", this.startHeight);
		signatureProperties.put("signatures.max.height", this.endHeight);
		signatureProperties.put("signatures.num.features", this.signatures.size());
		signatureProperties.put("num.observations", this.getNumRecords());
		
		return signatureProperties;
	}
}

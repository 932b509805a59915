package com.rennevik.modeling.cheminf;

import com.rennevik.util.Statistics;
import com.rennevik.modeling.cheminf.signatures.SignaturesGenerator;
import com.rennevik.modeling.cheminf.signatures.SignaturesGeneratorStandard;
import com.rennevik.modeling.cheminf.signatures.SignaturesIo;
import com.rennevik.modeling.commons.MoleculePreparer;
import com.rennevik.modeling.commons.auth.InvalidLicenseException;
import com.rennevik.modeling.commons.auth.LicenseChecker;
import com.rennevik.modeling.data.DataRecord;
import com.rennevik.modeling.data.Dataset;
import com.rennevik.modeling.data.Problem;
import com.rennevik.modeling.data.SparseFeature;
import com.rennevik.modeling.data.SparseFeatureImpl;
import com.rennevik.modeling.encryption.EncryptionDetector;
import com.rennevik.modeling.encryption.EncryptionSpecification;
import com.rennevik.modeling.io.chemreader.IteratingMolAndActivityReader;
import com.rennevik.modeling.io.chemreader.MolReaderFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.InvalidKeyException;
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
 * A class which contain a dataset using signatures as features/explanatory variables.
 */
public class SignaturesProblem extends Problem {
    private static final Logger logger = LoggerFactory.getLogger(SignaturesProblem.class);

    private List<String> signatures;
    private Map<String, Integer> signatureIds;
    private int startHeight;
    private int endHeight;

    private SignaturesGenerator signaturesGenerator;

    /**
     * Creates an empty Signatures-problem described using signatures from 1 to 3.
     * @throws IllegalArgumentException If the start height or end height is negative, or if the start height are larger than the end height
     */
    public SignaturesProblem() throws IllegalArgumentException {
        // The default heights are 1 to 3.
        this(1, 3);
    }

    /**
     * Creates a SignaturesProblem with predefined signatures
     * @param signatures The signatures to use
     * @param startHeight The start height for the signatures
     * @param endHeight The end height for the signatures
     * @throws IllegalArgumentException If the start height or end height is negative, or if the start height are larger than the end height
     */
    public SignaturesProblem(List<String> signatures, int startHeight, int endHeight) throws IllegalArgumentException {
        this(startHeight, endHeight);
        // The list is copied, so later appends by collectSparseFeatures do not modify the caller's
        // list.
        this.signatures = new ArrayList<>();
        this.signatures.addAll(signatures);
        buildSignatureIndex();
    }

    /**
     * Creates a Signatures-problem described using signatures from startHeight to endHeight
     * @param startHeight The start height for the signatures
     * @param endHeight The end height for the signatures
     * @throws IllegalArgumentException If the start height or end height is negative, or if the start height are larger than the end height
     */
    public SignaturesProblem(int startHeight, int endHeight) throws IllegalArgumentException {
        // Zero is accepted; only negative heights are rejected.
        if (startHeight < 0 || endHeight < 0) {
            throw new IllegalArgumentException("Start height and end height must be larger than 0");
        }
        if (startHeight > endHeight) {
            throw new IllegalArgumentException("Signature end height cannot be lower than start height");
        }
        this.startHeight = startHeight;
        this.endHeight = endHeight;
        signatures = new ArrayList<>();
        signatureIds = new HashMap<>();
        signaturesGenerator = new SignaturesGeneratorStandard();
    }

    @Override
    public SignaturesProblem clone() {
        // The constructor copies the signature list into a new ArrayList and rebuilds the id map.
        // The clone's vocabulary can then grow without touching this one. The generator is shared
        // by reference.
        SignaturesProblem newProblem = new SignaturesProblem(signatures, startHeight, endHeight);
        // This copies the three dataset fields from the cloned base Problem into the new instance.
        newProblem.setProblem(super.clone());
        newProblem.signaturesGenerator = signaturesGenerator;

        return newProblem;
    }

    public SignaturesGenerator getSignaturesGenerator() {
        return signaturesGenerator;
    }

    public void setSignaturesGenerator(SignaturesGenerator signaturesGenerator) {
        this.signaturesGenerator = signaturesGenerator;
    }

    public List<String> getSignatures() {
        return signatures;
    }

    /**
     * Sets the signatures-list for this problem.
     * The given list can be null (will behave the same way as giving an empty list).
     *
     * @param signatures the list of signatures for this problem
     */
    public void setSignatures(List<String> signatures) {
        if (signatures == null) {
            this.signatures = new ArrayList<>();
        } else {
            // The list is copied for the same reason, and a null list becomes an empty vocabulary.
            // The id map is rebuilt afterwards to stay consistent with the list.
            this.signatures = new ArrayList<>(signatures);
        }
        buildSignatureIndex();
    }

    /**
     * Tells if this SignaturesProblem is empty, which means that both its dataset and its list of signatures are empty.
     * @return true if empty (both list of signatures and underlying Dataset are empty), false if has signatures or any non-empty dataset
     */
    @Override
    public boolean isEmpty() {
        //Has signatures
        if (signatures != null && !signatures.isEmpty()) {
            return false;
        }

        //Non-empty dataset
        if (!super.isEmpty()) {
            return false;
        }
        return true;
    }

    public int getStartHeight() {
        return startHeight;
    }

    /**
     * Unlike the constructor, this setter does not check against endHeight, so start > end can be
     * set here.
     */
    public void setStartHeight(int startHeight) {
        this.startHeight = startHeight;
    }

    public int getEndHeight() {
        return endHeight;
    }

    /**
     * No validation is done here. A negative or smaller end height is accepted.
     */
    public void setEndHeight(int endHeight) {
        this.endHeight = endHeight;
    }

    public Map<String, Integer> getSignature2ID() {
        return signatureIds;
    }

    /**
     * Builds a map-index between signatures and their current indexes (1, 2, 3 etc)
     */
    private void buildSignatureIndex() {
        signatureIds = new HashMap<>();
        // Ids start at 1, so the signature at list index i gets id i + 1. For example,
        // ["a","b","c"] maps to a=1, b=2, c=3. If the list holds a duplicate, the later put wins
        // and its id is the later position.
        int signatureId = 1;
        for (String sig : signatures) {
            signatureIds.put(sig, signatureId);
            ++signatureId;
        }
    }

    /**
     * Sets the problem; that is, the fields from the Problem class, without touching the signatures-specific data
     *
     * @param problem the Problem-instance to read data from
     */
    public void setProblem(Problem problem) throws IllegalArgumentException {
        if (problem == null) {
            throw new IllegalArgumentException("The new problem cannot be null");
        }

        // Only the three dataset fields are replaced. Heights, signatures and the generator stay
        // as they are.
        setDataset(problem.getDataset());
        setModelingExclusiveDataset(problem.getModelingExclusiveDataset());
        setCalibrationExclusiveDataset(problem.getCalibrationExclusiveDataset());
    }

    private List<SparseFeature> collectSparseFeatures(IAtomContainer mol) throws CDKException {
        // This is the training path. Every signature not yet known is appended to the global list,
        // so the vocabulary grows as molecules are read. The lookup-only path is
        // convertToSparseFeatures.
        Map<String, Double> signature2value = signaturesGenerator.generateSignatures(mol, startHeight, endHeight);
        List<SparseFeature> sig2valueNumList = new ArrayList<SparseFeature>();
        // New ids continue from the current list size, which keeps each id equal to list index +
        // 1. With 3 known signatures, two unseen ones get ids 4 and 5 and are appended at indexes
        // 3 and 4.
        int largestSignatureID = signatures.size();
        for (String key : signature2value.keySet()) {
            if (signatureIds.containsKey(key)) {
                sig2valueNumList.add(new SparseFeatureImpl(signatureIds.get(key), signature2value.get(key)));
            } else {
                //found a signature that does not exist in global list of signatures
                signatures.add(key);
                signatureIds.put(key, largestSignatureID + 1);
                sig2valueNumList.add(new SparseFeatureImpl(signatureIds.get(key), signature2value.get(key)));
                ++largestSignatureID;
            }
        }

        // The features are sorted in the order defined by SparseFeature's compareTo. This is
        // needed because the map's key order is not fixed.
        Collections.sort(sig2valueNumList);

        return sig2valueNumList;
    }

    /**
     * Converts an AtomContainer into a sorted list of sparse features, using the signatures in this problem.
     * Signatures that are not in the global list are ignored.
     *
     * @param mol the molecule to convert
     * @return the sparse features of the molecule
     * @throws CDKException            if cdk fails testing the molecule
     * @throws IllegalAccessError      is raised if the SignaturesProblem has no signatures
     */
    public List<SparseFeature> convertToSparseFeatures(IAtomContainer mol) throws CDKException, IllegalAccessError {
        logger.trace("Converting atomcontainer to LibLinearNodes");
        // The molecule is prepared before signature generation, the same step the training path
        // applies, so both paths see molecules in the same form.
        MoleculePreparer.prepare(mol);

        // Lookup needs a built vocabulary. A problem with no signatures cannot convert molecules
        // and throws instead of returning empty features.
        if (signatures == null || signatures.isEmpty() || signatureIds== null || signatureIds.isEmpty()) {
            throw new IllegalAccessError("No signatures in global list");
        }

        Map<String, Double> signature2value = signaturesGenerator.generateSignatures(mol, startHeight, endHeight);
        List<SparseFeature> sig2ValueNumList = new ArrayList<SparseFeature>();
        StringBuilder signaturesGenerated = new StringBuilder();
        for (Map.Entry<String,Double> entry : signature2value.entrySet()) {
            Integer id;
            // Signatures outside the global list are dropped, not added. Prediction therefore
            // never changes the vocabulary and only yields ids that already exist.
            if ((id = signatureIds.get(entry.getKey())) != null) {
                sig2ValueNumList.add(new SparseFeatureImpl(id, signature2value.get(entry.getKey())));
                signaturesGenerated.append(entry.getKey() + ", ");
            } else {
                logger.trace("Signature " + entry + " generated but not found in the global list");
            }
        }

        Collections.sort(sig2ValueNumList);

        logger.trace("Generated signatures: " + signaturesGenerated.toString());
        if (sig2ValueNumList.isEmpty()) {
            logger.debug("No signatures descriptors found for molecule");
        }

        return sig2ValueNumList;
    }

    public List<List<SparseFeature>> convertToSparseFeatures(List<IAtomContainer> mols) throws IllegalAccessException {
        logger.trace("Converting a list of mols into a SparseMatrix");
        return convertToSparseFeatures(mols.iterator());
    }

    public List<List<SparseFeature>> convertToSparseFeatures(Iterator<IAtomContainer> mols) throws IllegalAccessException {
        logger.trace("Converting an iterator of mols into a SparseMatrix");
        List<List<SparseFeature>> sparseFeatures = new ArrayList<List<SparseFeature>>();
        List<Integer> cdkErrors = new ArrayList<Integer>();

        // The counter advances for every molecule, including failed ones, so the logged indexes
        // refer to positions in the input. The returned list skips failures, so its positions can
        // shift against the input.
        int molCounter = 0;
        while (mols.hasNext()) {
            IAtomContainer iAtomContainer = mols.next();
            try {
                List<SparseFeature> sparseRecord = convertToSparseFeatures(iAtomContainer);
                sparseFeatures.add(sparseRecord);
            } catch (CDKException e) {
                logger.debug("got a CDK exception", e);
                cdkErrors.add(molCounter);
            }
            ++molCounter;
        }
        logger.debug("Successfully converted " + sparseFeatures.size() + " molecules to sparse records");
        if (!cdkErrors.isEmpty()) {
            logger.info("Failed converting the following molecules to Sparse Features (starting from index 0): " + cdkErrors);
        }

        return sparseFeatures;
    }


    /**
     * Runs though and compares the two SignaturesProblem.
     * They fail if different number of records, if has different signatures or signatures-helpers, or if they have different fields for start/end height
     * @param o The other object
     * @return true if the two are equal
     */
    @Override
    public boolean equals(Object o) {
        logger.debug("Comparing two SignaturesProblems");
        if (o == this) {
            return true;
        }
        if (!(o instanceof SignaturesProblem)) {
            logger.debug("The other object is not a SignaturesProblem");
            return false;
        }

        SignaturesProblem otherProblem = (SignaturesProblem) o;

        if (startHeight != otherProblem.startHeight) {
            logger.debug("startHeight does not match: " + startHeight + " vs. " + otherProblem.startHeight);
            return false;
        }

        if (endHeight != otherProblem.endHeight) {
            logger.debug("endHeight does not match: " + endHeight + " vs. " + otherProblem.endHeight);
            return false;
        }

        if (signatures.size() != otherProblem.signatures.size()) {
            logger.debug("The signatures-lists does not match (different sizes)");
            return false;
        } else {
            for (int i = 0; i < signatures.size(); ++i) {
                if (!signatures.get(i).equals(otherProblem.signatures.get(i))) {
                    logger.debug("Signatures list does not match, index " + i + " has different signatures: "
                            + signatures.get(i) + " vs. " + otherProblem.signatures.get(i));
                    return false;
                }
            }
        }


        // The id map is compared as well as the ordered list, so two problems with equal lists but
        // differently built maps are not equal.
        if (!signatureIds.equals(otherProblem.signatureIds)) {
            logger.debug("The signatures_helper is not the same in the two objects");
            return false;
        }

        // The datasets are compared last, after the cheaper signature checks.
        return super.equals(otherProblem);
    }

    /**
     * Creates a Problem file for Signatures from the given molecule iterator
     *
     * @param molsIterator iterator which returns all the molecules and their activities
     */
    public void fromMolsIterator(Iterator<Pair<IAtomContainer, Double>> molsIterator) throws IllegalArgumentException, InvalidLicenseException {
        fromMolsIterator(molsIterator, RecordType.NORMAL);
    }

    public void fromMolsIterator(Iterator<Pair<IAtomContainer, Double>> molsIterator, RecordType setToPopulate) throws IllegalArgumentException, InvalidLicenseException {
        // The license is checked before any molecule is consumed from the iterator.
        LicenseChecker.checkLicense();
        int molBadCounter = 0;

        Dataset targetDataset;
        switch (setToPopulate) {
            case NORMAL:
                targetDataset = getDataset(); break;
            case MODELING_EXCLUSIVE:
                targetDataset = getModelingExclusiveDataset(); break;
            case CALIBRATION_EXCLUSIVE:
                targetDataset = getCalibrationExclusiveDataset(); break;
            default:
                throw new IllegalArgumentException("RecordType '" + setToPopulate + "' not a supported type");
        }
        // The starting size is recorded because the target dataset may already hold records.
        // Success is judged only by the records this call added.
        int startSize = targetDataset.size();

        /**
         * Loop through the molecules and their activities,
         * converting them into sparse features and storing them in the SignaturesProblem
         */
        while (molsIterator.hasNext()) {
            try {
                Pair<IAtomContainer, Double> iterData = molsIterator.next();
                IAtomContainer mol = iterData.getValue0();
                Double activity = iterData.getValue1();

                // Molecules that are missing or have fewer than 5 atoms are silently skipped
                if (mol == null || mol.getAtomCount() < 5) {
                    continue;
                }

                // Preparation must happen before signatures are generated. A CDKException from
                // either step skips only that molecule.
                MoleculePreparer.prepare(mol);

                List<SparseFeature> sparseFeatures = collectSparseFeatures(mol);

                // Each record uses the activity exactly as the iterator returned it, together with
                // the sorted features.
                targetDataset.addRecord(new DataRecord(activity, sparseFeatures));
            } catch (CDKException cdkErr) {
                ++molBadCounter;
                logger.debug("Faild in CDK", cdkErr);
            }
        }

        int dataAdded = targetDataset.size() - startSize;

        StringBuilder logMessage = new StringBuilder();
        logMessage.append("Parse of molsIterator done. ");


        if (molBadCounter > 0) {
            logMessage.append("Skipped " + molBadCounter + " molecules due to CDK-error applying aromatisity.");
        }

        logger.debug(logMessage.toString());

        // If nothing was added, the call fails. For the known reader type, the message is chosen
        // by file format and by classification or regression, so the user sees which setting to
        // check.
        if (dataAdded <= 0) {
            if (molsIterator instanceof IteratingMolAndActivityReader) {
                IteratingMolAndActivityReader reader = (IteratingMolAndActivityReader) molsIterator;
                logger.debug("Could not load any molecules/data when loading SignaturesProblem from ChemFile");
                if (reader.getIsSDFile() && reader.isClassification()) {
                    logger.debug("IteratingMolAndAcitivityReader was sent with SDF and Classification settings, skipped "
                            + reader.getMolsSkippedDueToMissingActivity() + " molecules due to missing activity in the file");
                    throw new IllegalArgumentException("Could not load any molecules from SDF file, skipped "
                            + reader.getMolsSkippedDueToMissingActivity() + " molecules due to missing activity in the file " +
                            "(have property and labels been set correctly?)");
                } else if (reader.getIsSDFile()) { // No classification but SDFile..
                    logger.debug("IteratingMolAndAcitivityReader was sent with SDF and Regression settings, skipped "
                            + reader.getMolsSkippedDueToMissingActivity() + " molecules due to missing activity in the file, "
                            + reader.getMolsWithNumberFormatException() + " from which could not be parsed as floating point number");
                    throw new IllegalArgumentException("Could not load any molecules from SDF file, skipped "
                            + reader.getMolsSkippedDueToMissingActivity() + " molecules due to missing activity in the file " +
                            "(have property been set correctly?)");
                } else if (reader.getIsSMILESFile() && reader.isClassification()) {
                    logger.debug("IteratingMolAndAcitivityReader was sent with SMILES and Classification settings, skipped "
                            + reader.getMolsSkippedDueToMissingActivity() + " molecules due to missing activity in the file");
                    throw new IllegalArgumentException("Could not load any molecules from SMILES file, skipped "
                            + reader.getMolsSkippedDueToMissingActivity() + " molecules due to missing activity (have labels and property been set correctly?)");
                } else {
                    logger.debug("IteratingMolAndAcitivityReader was sent with SMILES and Regression settings, skipped "
                            + reader.getMolsSkippedDueToMissingActivity() + " molecules due to missing activity in the file, "
                            + reader.getMolsWithNumberFormatException() + " from which could not be parsed as floating point number");
                    throw new IllegalArgumentException("Could not load any molecules from SMILES file, skipped "
                            + reader.getMolsSkippedDueToMissingActivity() + " molecules due to missing activity (have property been set correctly?)");
                }
            } else {
                // A different iterator was sent than a IteratingMolAndActivityReader, we can't detect and give a good message at this time
                throw new IllegalArgumentException("Could not add any molecules from the molecule iterator");
            }
        } else {
            if (molsIterator instanceof IteratingMolAndActivityReader) {
                IteratingMolAndActivityReader reader = (IteratingMolAndActivityReader) molsIterator;
                StringBuilder logMessage1 = new StringBuilder();
                if (reader.getIsSDFile()) {
                    logMessage1.append("The file was in SDF-format and contained " + (dataAdded) + " valid molecules with activity. ");
                } else if (reader.getIsSMILESFile())
                    logMessage1.append("The file was in SMILES-format and contained " + (dataAdded) + " valid molecules with activity. ");

                if (reader.getMolsSkippedDueToMissingActivity() > 0)
                    logMessage1.append("Skipped " + reader.getMolsSkippedDueToMissingActivity() + " molecules due to missing activity.");

                logger.debug(logMessage1.toString());

                if (dataAdded <= 0 && reader.getMolsSkippedDueToMissingActivity() > 0)
                    throw new IllegalArgumentException("No molecules with property '" + reader.getPropertyNameForActivity() + "' could be parsed.");
                else if (dataAdded <= 0 && reader.getIsSDFile())
                    throw new IllegalArgumentException("Could not parse any valid molecules in given SDFile, please check your input");
                else if (dataAdded <= 0 && reader.getIsSMILESFile())
                    throw new IllegalArgumentException("Could not parse any valid molecules in given SMILES-file, please check your input");
                else {
                    StringBuilder logMessage2 = new StringBuilder();
                    logMessage2.append("Parsed: ");
                    logMessage2.append(dataAdded);
                    logMessage2.append(" molecules from ");
                    logMessage2.append(reader.getIsSDFile() ? "SDFile." : "SMILES file.");
                    if (reader.isClassification()) {
                        Map<Double, Integer> labelFreq = targetDataset.getLabelFrequencies();
                        logMessage2.append(" Detected labels: ");
                        for (int labelIndex = 0; labelIndex < reader.getClassificationLabels().size(); ++labelIndex) {
                            logMessage2.append("'");
                            logMessage2.append(reader.getClassificationLabels().get(labelIndex));
                            logMessage2.append("'=");
                            // Class labels are keyed as doubles by their position in the reader's
                            // label list. With labels ["A","B"], A is counted under 0.0 and B
                            // under 1.0.
                            logMessage2.append(labelFreq.get((double) labelIndex));
                            if (labelIndex < reader.getClassificationLabels().size() - 1)
                                logMessage2.append(", ");
                        }
                        logMessage2.append(". Generated " + signatures.size() + " signatures.");
                        logger.info(logMessage2.toString());
                        // Every declared label must occur at least once in the target dataset,
                        // otherwise loading fails after the summary is logged.
                        for (int labelIndex = 0; labelIndex < reader.getClassificationLabels().size(); ++labelIndex) {
                            if (labelFreq.getOrDefault((double) labelIndex, 0) <= 0) {
                                throw new IllegalArgumentException("Number of objects with class label '" + reader.getClassificationLabels().get(labelIndex) + "' cannot be empty");
                            }
                        }
                    } else {
                        if (reader.getMolsSkippedDueToMissingActivity() > 0) {
                            logMessage2.append(" Skipped " + reader.getMolsSkippedDueToMissingActivity() + " molecules due to missing activity.");
                        }
                        logMessage2.append(" Generated " + signatures.size() + " signatures.");
                        logger.info(logMessage2.toString());
                    }
                }
            }
        }
    }



    /**
     * Creates a Problem file for Signatures from the given chemfile.
     * Uses the MolReaderFactory to read molecules from the file.
     *
     * @param molFile  the URI of the file with the molecules to extract and build signatures for
     * @param propertyNameForActivity the name of the property that indicates the activity
     */
    public void fromChemFile(URI molFile, String propertyNameForActivity) throws IllegalArgumentException, IOException, InvalidLicenseException {
        fromChemFile(molFile, propertyNameForActivity, RecordType.NORMAL);
    }

    public void fromChemFile(URI molFile, String propertyNameForActivity, RecordType recordType) throws IllegalArgumentException, IOException, InvalidLicenseException {
        fromChemFile(molFile, propertyNameForActivity, null, recordType);
    }

    /**
     * Creates a Problem file for Signatures from the given chemfile.
     * Uses the MolReaderFactory to read molecules from the file.
     *
     * @param molFile  the URI of the file with the molecules to extract and build signatures for
     * @param propertyNameForActivity the name of the property that indicates the activity
     * @param classLabels the class labels, for classification
     */
    public void fromChemFile(URI molFile, String propertyNameForActivity, List<String> classLabels) throws IOException, IllegalArgumentException, InvalidLicenseException {
        fromChemFile(molFile, propertyNameForActivity, classLabels, RecordType.NORMAL);
    }

    public void fromChemFile(URI molFile, String propertyNameForActivity, List<String> classLabels, RecordType recordType) throws IOException, IllegalArgumentException, InvalidLicenseException {
        IteratingMolAndActivityReader reader;
        reader = null;
        try {
            reader = MolReaderFactory.getIteratorWithActivity(molFile, propertyNameForActivity, classLabels);
            // Calling hasNext forces the reader to parse ahead, so a file that yields no usable
            // molecule fails here with an IllegalArgumentException rather than later.
            reader.hasNext();
        } catch (IllegalArgumentException e) {
            // We could not parse a single object in the reader, let's see and why
            logger.debug("Could not load any molecules/data when loading SignaturesProblem from ChemFile");
            // A null reader means the factory itself threw. A message mentioning a property is
            // then rethrown unchanged.
            if (reader == null && e.getMessage().contains("property")) {
                logger.debug("fromChemFile called with SDF-file without giving a property");
                throw e;
            } else {
                if (reader == null) {
                    throw e;
                }
                if (reader.getIsSDFile() && reader.isClassification()) {
                    logger.debug("IteratingMolAndAcitivityReader was sent with SDF and Classification settings, skipped "
                            + reader.getMolsSkippedDueToMissingActivity() + " molecules due to missing activity in the file");
                    throw new IllegalArgumentException("Could not load any molecules from SDF file, skipped "
                            + reader.getMolsSkippedDueToMissingActivity() + " molecules due to missing activity in the file " +
                            "(have property and labels been set correctly?)");
                } else if (reader.getIsSDFile()) { // No classification but SDFile..
                    logger.debug("IteratingMolAndAcitivityReader was sent with SDF and Regression settings, skipped "
                            + reader.getMolsSkippedDueToMissingActivity() + " molecules due to missing activity in the file, "
                            + reader.getMolsWithNumberFormatException() + " from which could not be parsed as floating point number");
                    throw new IllegalArgumentException("Could not load any molecules from SDF file, skipped "
                            + reader.getMolsSkippedDueToMissingActivity() + " molecules due to missing activity in the file " +
                            "(have property been set correctly?)");
                } else if (reader.getIsSMILESFile() && reader.isClassification()) {
                    logger.debug("IteratingMolAndAcitivityReader was sent with SMILES and Classification settings, skipped "
                            + reader.getMolsSkippedDueToMissingActivity() + " molecules due to missing activity in the file");
                    throw new IllegalArgumentException("Could not load any molecules from SMILES file, skipped "
                            + reader.getMolsSkippedDueToMissingActivity() + " molecules due to missing activity (have labels and property been set correctly?)");
                } else {
                    logger.debug("IteratingMolAndAcitivityReader was sent with SMILES and Regression settings, skipped "
                            + reader.getMolsSkippedDueToMissingActivity() + " molecules due to missing activity in the file, "
                            + reader.getMolsWithNumberFormatException() + " from which could not be parsed as floating point number");
                    throw new IllegalArgumentException("Could not load any molecules from SMILES file, skipped "
                            + reader.getMolsSkippedDueToMissingActivity() + " molecules due to missing activity (have property been set correctly?)");
                }
            }
        }
        // This is reached only when the reader could be created and advanced. All counting and
        // validation then happens in fromMolsIterator.
        this.fromMolsIterator(reader, recordType);
    }



    /**
     * Reads signatures into the SignaturesProblem.
     *
     * @param sigInputStream the InputStream with the signatures
     * @throws IOException if encounter error reading the stream
     * @throws IllegalAccessException is raised if the stream is encrypted
     */
    public void readSignatures(InputStream sigInputStream) throws IOException, IllegalAccessException {
        try {
            // A null specification means only unencrypted input is accepted.
            readSignatures(sigInputStream, null);
        } catch (InvalidKeyException e) {
            // msg from a no-encryption key on an encrypted file, convert to IllegalAccess exception
            throw new IllegalAccessException(e.getMessage());
        }
    }

    public void readSignatures(InputStream sigInputStream, EncryptionSpecification encryptionSpecification) throws IOException, InvalidKeyException {
        // The current vocabulary is cleared first. If reading fails, the problem is left without
        // signatures.
        signatures.clear();
        signatureIds.clear();

        // A single buffered stream is used for the encryption checks and for the read that
        // follows, so all of them work on the same stream.
        BufferedInputStream inputStream = new BufferedInputStream(sigInputStream);

        // An encrypted stream read without a specification throws InvalidKeyException. The
        // one-argument overload turns this into an IllegalAccessException.
        if (encryptionSpecification == null && EncryptionDetector.isEncrypted(inputStream)) {
            logger.debug("Called readSignatures on encrypted signatures-stream, with no EncryptionSpec");
            throw new InvalidKeyException("Tried to read encrypted signatures without encryption-key");
        }

        if (encryptionSpecification != null && encryptionSpecification.isStreamEncryptedSpecific(inputStream)) {
            try {
                logger.debug("Trying to read encrypted signatures");

                signatures = SignaturesIo.read(encryptionSpecification.decryptStream(inputStream));
            } catch (InvalidKeyException e) {
                // A key mismatch is reported with a clearer message. Other key errors are rethrown
                // as they are.
                if (e.getMessage().contains("Invalid key")) {
                    throw new InvalidKeyException("The signatures file is encrypted, but with a different key than yours");
                } else {
                    logger.debug("Got an exception trying to read in an encrypted signatures-file, exception-msg: ", e);
                    throw e;
                }

            } catch (IOException e) {
                // A padding failure during decryption is treated as a wrong key and reported as
                // InvalidKeyException.
                if (e.getMessage().contains("javax.crypto.BadPaddingException")) {
                    throw new InvalidKeyException("The signautres file is encrypted, but with a different key than yours");
                } else {
                    throw e;
                }
            }
        } else {
            logger.debug("Trying to read plain-text or compressed signatures");
            // Plain or compressed input goes through decompressIfNeeded, so both forms are
            // readable without a flag.
            signatures = SignaturesIo.read(Statistics.decompressIfNeeded(inputStream));
        }

        // The read replaces the list object, so the id map has to be rebuilt from it.
        buildSignatureIndex();
        logger.debug("Read " + signatures.size() + " signatures. Detected startHeight=" + startHeight + " and endHeight=" + endHeight);
    }


    /**
     * Writes the list of signatures to the given stream
     * @param outputStream the OutputStream to write the signatures to
     * @param gzipCompress whether to GZip-compress the written file
     */
    public void writeSignatures(OutputStream outputStream, boolean gzipCompress) throws IOException, InvalidLicenseException {
        LicenseChecker.checkLicense();

        // With compression on, the signatures are written through a GZIP wrapper around the
        // caller's stream.
        if (gzipCompress) {
            outputStream = new GZIPOutputStream(outputStream);
        }
        SignaturesIo.write(signatures, outputStream);
    }

    /**
     * Writes the signatures to an encrypted file
     * @param outputStream the stream to write to
     * @param encryptionSpecification the spec used for encryption, must contain a key
     * @throws InvalidKeyException if no encryption specification is given
     */
    public void writeSignaturesEncrypted(OutputStream outputStream, EncryptionSpecification encryptionSpecification)
            throws InvalidLicenseException, InvalidKeyException, IOException {
        LicenseChecker.checkLicense();

        // Encryption cannot proceed without a specification, so a null one is rejected here.
        if (encryptionSpecification == null) {
            throw new InvalidKeyException("No encryption specification given - cannot encrypt signatures");
        }

        // Try-with-resources closes the encrypting stream when writing ends.
        try (OutputStream encryptOutputStream = encryptionSpecification.encryptStream(outputStream)) {
            SignaturesIo.write(signatures, encryptOutputStream);
        }
    }

    /**
     * Makes a shallow join between this problem and another SignaturesProblem.
     * Will combine all non-set fields from the other problem into this problem.
     * Throws IllegalArgumentException if the signatures lists are not matching (startHeight, endHeight and signatures-list)
     * @param otherProblem The other problem to join with
     */
    public void joinShallow(SignaturesProblem otherProblem) throws IllegalArgumentException {
        if (otherProblem == this) {
            throw new IllegalArgumentException("Cannot join the SignaturesProblem with itself");
        }

        if (otherProblem.signatures == null || otherProblem.signatures.isEmpty()) {
            throw new IllegalArgumentException("The other SignaturesProblem has no signatures");
        }

        /**
         * Need to check/assert three things:
         * 1. check that the old signatures and get them in order 1, 2, 3 etc
         * 2. check the start and end heights
         * 3. discard signatures-helper, read the other ones
         */
        if (signatures == null || signatures.isEmpty()) {
            // When this problem has no signatures, it takes over the other problem's heights,
            // generator, list and id map. The list and map are shared by reference, not copied.
            super.joinShallow(otherProblem);
            startHeight = otherProblem.startHeight;
            endHeight = otherProblem.endHeight;
            signatures = otherProblem.signatures;
            signatureIds = otherProblem.signatureIds;
            signaturesGenerator = otherProblem.signaturesGenerator;
        } else {
            checkMergeable(otherProblem);
            // Ids match only if the smaller list is a prefix of the larger one. [a,b] joins with
            // [a,b,c], but [a,c] does not.
            boolean thisIsLarger = signatures.size() > otherProblem.signatures.size();
            List<String> biggerSignatures = (thisIsLarger ? this.signatures : otherProblem.signatures);
            List<String> smallerSignatures = (thisIsLarger ? otherProblem.signatures : this.signatures);

            if (!smallerSignatures.equals(biggerSignatures.subList(0, smallerSignatures.size()))) {
                throw new IllegalArgumentException("The signatures in the two models are not matching");
            }

            super.joinShallow(otherProblem);
            // The larger vocabulary is kept. When both lists have equal size, the other's list and
            // map are taken; the prefix check makes them equal in content.
            if (!thisIsLarger) {
                this.signatures = otherProblem.signatures;
                this.signatureIds = otherProblem.signatureIds;
            }
        }
    }

    /**
     * Makes a join between this problem and another SignaturesProblem.
     * If needed, first checks for compatible datasets to ensure that can join the models.
     * Will combine all non-set fields from the other problem into this problem.
     * Throws IllegalArgumentException if the signatures-lists and/or startHeight/endHeight are different
     * @param otherProblem The other problem to join with
     */
    public void join(SignaturesProblem otherProblem) throws IllegalArgumentException {
        // Check that it us mergeable, if both have signatures
        checkMergeable(otherProblem);

        /**
         * Need to check/assert three things:
         * 1. check that the old signatures and get them in order 1, 2, 3 etc
         * 2. check the start and end heights
         * 3. discard signatures-helper, read the other ones
         */
        if (signatures == null || signatures.isEmpty()) {
            super.joinShallow(otherProblem);
            startHeight = otherProblem.startHeight;
            endHeight = otherProblem.endHeight;
            signatures = otherProblem.signatures;
            signatureIds = otherProblem.signatureIds;
            signaturesGenerator = otherProblem.signaturesGenerator;
        } else {
            super.joinShallow(otherProblem);
            // The problem with the larger vocabulary wins. On a tie, the other's list and map
            // replace this one's, shared by reference.
            if (signatures.size() <= otherProblem.signatures.size()) {
                signatures = otherProblem.signatures;
                signatureIds = otherProblem.signatureIds;
            }
        }
    }


    /**
     * This is a non-throwing variant that returns false wherever checkMergeable would throw.
     */
    public boolean checkMergable(SignaturesProblem otherProblem) {
        boolean mergeable = true;
        try {
            mergeable = checkMergeable(otherProblem);
        } catch (IllegalArgumentException iae) {
            mergeable = false;
        }
        return mergeable;
    }

    /**
     * Helper function for merging and mergability checks.
     * @param otherProblem The other problem to join with
     */
    protected final boolean checkMergeable(SignaturesProblem otherProblem) throws IllegalArgumentException {
        if (otherProblem == this) {
            throw new IllegalArgumentException("Cannot join the SignaturesProblem with itself");
        } else if (otherProblem.signatures == null || otherProblem.signatures.isEmpty()) {
            throw new IllegalArgumentException("The other SignaturesProblem has no signatures");
        }

        // If this problem has no signatures, only the self-join check and the empty-other check
        // apply. Heights and generator are not compared, because the other's values will be
        // adopted.
        if (signatures != null && !signatures.isEmpty()) {
            // Do mergeability checks
            if (startHeight != otherProblem.startHeight) {
                throw new IllegalArgumentException("The signature start height do not match in the two problems");
            }

            if (endHeight != otherProblem.endHeight) {
                throw new IllegalArgumentException("The signature end height do not match in the two problems");
            }

            // Generators are compared by class only, not by instance state.
            if (!signaturesGenerator.getClass().equals(otherProblem.signaturesGenerator.getClass())) {
                throw new IllegalArgumentException("SignaturesGenerator does not match in the two problems");
            }

            boolean thisIsLarger = signatures.size() > otherProblem.signatures.size();
            List<String> biggerSignatures = (thisIsLarger ? this.signatures : otherProblem.signatures);
            List<String> smallerSignatures = (thisIsLarger ? otherProblem.signatures : this.signatures);

            // Here too the smaller list must be a prefix of the larger, so shared signatures keep
            // the same ids in both problems.
            if (!smallerSignatures.equals(biggerSignatures.subList(0, smallerSignatures.size()))) {
                throw new IllegalArgumentException("The signatures in the two models are not matching");
            }
        }

        return true;
    }

    @SuppressWarnings("unchecked")
    public JSONObject getProperties() throws IllegalAccessException {
        JSONObject json = new JSONObject();

        // The heights and feature count describe the signature encoding. A problem reloaded with
        // other heights or another generator would produce different features.
        json.put("signatures.min.height", startHeight);
        json.put("signatures.max.height", endHeight);
        // The feature count is the current vocabulary size, which grows while training data is
        // loaded.
        json.put("signatures.num.features", signatures.size());
        json.put("num.observations", getNumRecords());
        json.put("signatures.generator.name", signaturesGenerator.getName());

        return json;
    }
}

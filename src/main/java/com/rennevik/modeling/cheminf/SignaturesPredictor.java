package com.rennevik.modeling.cheminf;

import com.rennevik.modeling.ModelProperties;
import com.rennevik.modeling.OSGiSaveableModel;
import com.rennevik.modeling.cheminf.signatures.SignaturesGenerator;
import com.rennevik.modeling.commons.auth.InvalidLicenseException;
import com.rennevik.modeling.data.Problem;
import com.rennevik.modeling.encryption.EncryptionSpecification;
import com.rennevik.modeling.ml.CVResult;
import com.rennevik.modeling.ml.base.Learner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.InvalidKeyException;
import java.util.Iterator;
import java.util.List;

import org.javatuples.Pair;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Contract for a model built on molecular signatures: it combines a signatures generator, a
 * training problem and a learner, and can be saved as a model. Most operations that read the
 * training data or signatures declare InvalidLicenseException, so callers must handle a license
 * check failing at call time, not only at construction. Setters such as setProblem and
 * setSignatures replace state that train, crossValidate and the write methods later read, so they
 * should be called before training. The two fromPrecomputed variants differ only in taking an
 * EncryptionSpecification, so encrypted input needs the three-argument form and may fail with
 * InvalidKeyException. The low and high percentiles are boxed Doubles, so either may be null until
 * computePercentiles or a setter fills them. The writeSignatures and writeDataset methods take a
 * header flag, while their encrypted forms take none.
 */
public interface SignaturesPredictor extends OSGiSaveableModel, ModelProperties {

	/**
	 * @return the predictionModel
	 */
	Learner getPredictionModel();

	/**
	 * 
	 * @param g
	 */
	void setSignaturesGenerator(SignaturesGenerator g);

	/**
	 * 
	 * @return the signaturesGenerator
	 */
	SignaturesGenerator getSignaturesGenerator();

	/**
	 * 
	 * @return the trainingProblem
	 * @throws InvalidLicenseException if the product's license is invalid
	 */
	Problem getProblem() throws InvalidLicenseException;

	/**
	 * @param trainingProblem
	 */
	void setProblem(SignaturesProblem trainingProblem);

	/**
	 * @param trainingProblem
	 * @throws IllegalArgumentException
	 */
	void setProblem(Problem trainingProblem) throws IllegalArgumentException;

	/**
	 * @return the signaturesProblem
	 * @throws InvalidLicenseException if the product's license is invalid
	 */
	SignaturesProblem getSignaturesProblem() throws InvalidLicenseException;

	/**
	 * 
	 * @throws InvalidLicenseException if the product's license is invalid
	 * @return the signatures
	 */
	List<String> getSignatures() throws InvalidLicenseException;

	/**
	 * 
	 * @param signatures
	 */
	void setSignatures(List<String> signatures);

	/**
	 * 
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	void train() throws IllegalArgumentException, IllegalAccessException;

	/**
	 * 
	 * @param folds
	 * @param repetitions
	 * @param ratio
	 * @param seed
	 * @return the cross-validation result
	 * @throws IllegalAccessException
	 * @throws InvalidLicenseException if the product's license is invalid
	 */
	CVResult crossValidate(int folds, int repetitions, double ratio, double seed) throws IllegalAccessException, InvalidLicenseException;

	/**
	 * 
	 * @param molecule
	 * @return the significant signature of the molecule
	 * @throws CDKException 
	 * @throws InvalidLicenseException if the product's license is invalid
	 */
	SignificantSignature predictSignificantSignature(IAtomContainer molecule) throws CDKException, IllegalAccessException, InvalidLicenseException;

	/**
	 * 
	 * @param molecules
	 * @throws IllegalArgumentException If the target values of the molecules are not null and different between them
	 * @throws InvalidLicenseException if the product's license is invalid
	 */
	void fromMolsIterator(Iterator<Pair<IAtomContainer, Double>> molecules) throws IllegalArgumentException, InvalidLicenseException;

	/**
	 * @param signatures
	 * @param dataset
	 * @throws IOException
	 * @throws IllegalAccessException
	 */
	void fromPrecomputed(InputStream signatures, InputStream dataset) throws IOException, IllegalAccessException;

	/**
	 * @param signatures
	 * @param dataset
	 * @param decryptionConfig
	 * @throws IOException
	 * @throws IllegalAccessException
	 * @throws InvalidKeyException
	 */
	void fromPrecomputed(InputStream signatures, InputStream dataset, EncryptionSpecification decryptionConfig) throws IOException, IllegalAccessException, InvalidKeyException;

	/**
	 * 
	 * @param model
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	void join(OSGiSaveableModel model) throws IllegalArgumentException, IllegalAccessException;

	/**
	 * 
	 * @param in
	 * @param decryptionConfig
	 * @throws IOException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvalidKeyException
	 */
	void addModel(InputStream in, EncryptionSpecification decryptionConfig) throws IOException, IllegalArgumentException, IllegalAccessException, InvalidKeyException;

	/**
	 * 
	 * @param source
	 * @param decryptionConfig
	 * @throws IOException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvalidKeyException
	 */
	void addModel(URI source, EncryptionSpecification decryptionConfig) throws IOException, IllegalArgumentException, IllegalAccessException, InvalidKeyException;

	/**
	 * 
	 * @return the lowPercentile
	 */
	Double getLowPercentile();

	/**
	 * 
	 * @param lowPercentile
	 */
	void setLowPercentile(Double lowPercentile);

	/**
	 * 
	 * @return the highPercentile
	 */
	Double getHighPercentile();

	/**
	 * 
	 * @param highPercentile
	 */
	void setHighPercentile(Double highPercentile);

	/**
	 * 
	 * @param signaturesSource
	 * @param numQuantiles
	 * @throws IllegalAccessException
	 * @throws IOException
	 */
	void computePercentiles(URI signaturesSource, int numQuantiles) throws IllegalAccessException, IOException;

	/**
	 * 
	 * @param out the output stream to write to
	 * @param header if the header should be present
	 * @throws IOException
	 * @throws InvalidLicenseException if the product's license is invalid
	 */
	void writeSignatures(OutputStream out, boolean header) throws IOException, InvalidLicenseException;

	/**
	 * 
	 * @param out the output stream
	 * @param encryptionSpecification encryption configuration
	 * @throws IOException
	 * @throws InvalidLicenseException
	 * @throws InvalidKeyException
	 */
	void writeSignaturesEncrypted(OutputStream out, EncryptionSpecification encryptionSpecification) throws IOException, InvalidLicenseException, InvalidKeyException;

	/**
	 * 
	 * @param out
	 * @param header
	 * @throws IOException
	 * @throws InvalidLicenseException if the product's license is invalid
	 */
	void writeDataset(OutputStream out, boolean header) throws IOException, InvalidLicenseException;

	/**
	 * 
	 * @param out the output stream
	 * @param encryptionSpecification encryption configuration
	 * @throws IOException
	 * @throws InvalidLicenseException
	 * @throws InvalidKeyException
	 */
	void writeDatasetEncrypted(OutputStream out, EncryptionSpecification encryptionSpecification) throws IOException, InvalidLicenseException, InvalidKeyException;

}

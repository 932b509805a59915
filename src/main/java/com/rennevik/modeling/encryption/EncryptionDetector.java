package com.rennevik.modeling.encryption;

import java.io.IOException;
import java.io.InputStream;

/**
 * Tells whether a stream holds encrypted data, whichever specification encrypted it.
 */
public class EncryptionDetector {

	private EncryptionDetector() {}

	/**
	 * @param is a stream that supports mark/reset, so that the bytes read here are read again by the caller
	 */
	public static boolean isEncrypted(InputStream is) throws IOException {
		// Checks only the shared "Encrypted" prefix, so it does not tell which specification was
		// used.
		return BaseEncryptionSpec.isEncrypted(is);
	}
}

/*
 * Describes one encryption scheme: it wraps output streams so they encrypt and input streams so
 * they decrypt, and it tests whether a stream was encrypted by this scheme in particular.
 */
package com.rennevik.modeling.encryption;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;

public interface EncryptionSpecification {

	String getStartText();
	
	OutputStream encryptStream(OutputStream os) throws InvalidKeyException, IOException;
	
	InputStream decryptStream(InputStream is) throws InvalidKeyException, IOException;
	
	boolean isStreamEncryptedSpecific(InputStream is) throws IOException;
	
}

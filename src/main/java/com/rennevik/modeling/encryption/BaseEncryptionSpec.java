/*
 * Detects whether an input stream begins with a marker text by reading its UTF-8 bytes and then
 * resetting to the mark. Subclasses supply the marker through getStartText. isEncrypted checks the
 * shorter "Encrypted" prefix, which matches "Encrypted(AES)".
 */
package com.rennevik.modeling.encryption;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseEncryptionSpec implements EncryptionSpecification {

	private final static Logger logger = LoggerFactory.getLogger(BaseEncryptionSpec.class);

	/**
	 * Charset used to encode and compare marker texts; shared with subclasses.
	 */
	protected final static Charset charset = StandardCharsets.UTF_8;


	@Override
	public boolean isStreamEncryptedSpecific(InputStream is) throws IOException {
		return checkStartText(is, this.getStartText());
	}

	public static boolean isEncrypted(InputStream is) throws IOException {	
		return checkStartText(is, "Encrypted");
	}

	private static boolean checkStartText(InputStream is, String startText) throws IOException {
		
		InputStream bi = is;
		// Wrap streams that do not support mark/reset
		if(!bi.markSupported()) {
			bi = new BufferedInputStream(bi);
		}

		// The read limit equals the marker length, so the mark stays valid after reading that many
		// bytes.
		bi.mark(startText.getBytes(charset).length);

		logger.debug("Check if the stream begins with 'Encrypted(AES)'");

		byte[] dataBytes = new byte[startText.getBytes(charset).length];
		bi.read(dataBytes);
		// Rewinds to the mark so the marker bytes remain for the next reader of bi.
		bi.reset();

		String start = new String(dataBytes, charset);

		if (!start.equals(startText)) {
			logger.debug("The InputStream is not encrypted!");
			return false;
		}

		logger.debug("The stream is encrypted");
		
		return true;
	}


}

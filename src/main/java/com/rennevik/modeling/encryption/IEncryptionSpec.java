package com.rennevik.modeling.encryption;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for encryption schemes. Subclasses supply a header marker and wrap streams for encryption
 * and decryption.
 */
public abstract class IEncryptionSpec {
	private static final Logger logger = LoggerFactory.getLogger(IEncryptionSpec.class);

	protected static final Charset charset = StandardCharsets.UTF_8;

	protected abstract String getHeader();

	/**
	 * This method should return a wrapped {@link OutputStream} which provides
	 * for the encryption of the plain data written to it
	 * 
	 * @param stream
	 *            the plain output stream
	 * @return a wrapped output stream with the necessary encryption objects
	 */
	public abstract OutputStream encrypt(OutputStream stream) throws IllegalAccessException, IOException;

	/**
	 * This method should return a decoded {@link InputStream} which can be read
	 * by the calling client without additional decryption needed
	 * 
	 * @param stream
	 *            the encrypted input stream
	 * @return a wrapped input stream with the necessary decrypt objects
	 */
	public abstract InputStream decrypt(InputStream stream) throws IllegalAccessException, IOException;

	/**
	 * True when the stream starts with this spec's own header bytes.
	 */
	public final boolean hasSpecHeader(InputStream stream) throws IOException {
		return startsWithMarker(stream, getHeader());
	}

	/**
	 * Checks for the fixed "Encrypted" marker, independent of which spec wrote it.
	 */
	public static boolean hasEncryptedHeader(InputStream stream) throws IOException {
		return startsWithMarker(stream, "Encrypted");
	}

	/**
	 * Compares the first marker-length bytes, taken as UTF-8, with the marker. The position is
	 * restored only on the stream actually marked, so a caller's stream without mark support is
	 * not rewound.
	 */
	private static boolean startsWithMarker(InputStream stream, String marker) throws IOException {
		if (!stream.markSupported())
			stream = new BufferedInputStream(stream);

		// The read limit equals the marker's UTF-8 byte length, which is exactly what is read
		// before reset.
		stream.mark(marker.getBytes(charset).length);

		IEncryptionSpec.logger.debug("Check if the stream begins with 'Encrypted(AES)'");

		final byte[] buffer = new byte[marker.getBytes(charset).length];
		stream.read(buffer);

		// Rewind so the caller or the decrypting wrapper still sees the header bytes.
		stream.reset();

		// If the stream is shorter than the marker, unread buffer slots stay zero, so the decoded
		// text cannot equal the marker.
		final String deflation = new String(buffer, charset);

		if (!deflation.equals(marker)) {
			IEncryptionSpec.logger.debug("The inputStream is not encrypted!");
			return false;
		}

		IEncryptionSpec.logger.debug("The stream is encrypted");

		return true;
	}
}

/*
 * Round-trips text through the encrypting and decrypting streams of AesEncryptionSpec. It checks
 * that EncryptionDetector and the spec tell encrypted bytes from plain ones without consuming the
 * stream, that decrypting plain text fails, and that a key of the wrong length is refused.
 */
package com.rennevik.modeling.encryption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;

import org.junit.jupiter.api.Test;

public class EncryptionTest {

	/**
	 * Two lines of index:value pairs, so finding the substring "7:1.0" in the output shows that
	 * the plain text was not hidden.
	 */
	private static final String TEXT = "1.0 1:0.5 7:1.0\n-1.0 2:1.0\n";

	@Test
	public void aesRoundTripAndDetection() throws Exception {
		// The key is the 16 bytes of a 16-character ASCII string.
		EncryptionSpecification spec = new AesEncryptionSpec("0123456789abcdef".getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The encrypting stream is closed before the buffer is read, so all of its output is in
		// the buffer.
		try (OutputStream enc = spec.encryptStream(bytes)) {
			enc.write(TEXT.getBytes(StandardCharsets.UTF_8));
		}
		// ISO-8859-1 maps each byte to one character, so the substring search works on arbitrary
		// bytes.
		assertFalse(new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1).contains("7:1.0"));

		// BufferedInputStream supports mark and reset, so both checks can read ahead and the same
		// stream can still be decrypted afterwards.
		InputStream encrypted = new BufferedInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertTrue(EncryptionDetector.isEncrypted(encrypted));
		assertTrue(spec.isStreamEncryptedSpecific(encrypted));
		// the checks leave the stream where it was
		assertEquals(TEXT, new String(spec.decryptStream(encrypted).readAllBytes(), StandardCharsets.UTF_8));

		InputStream plain = new BufferedInputStream(new ByteArrayInputStream(TEXT.getBytes(StandardCharsets.UTF_8)));
		assertFalse(EncryptionDetector.isEncrypted(plain));
		// Decrypting plain text throws InvalidKeyException.
		assertThrows(InvalidKeyException.class, () -> spec.decryptStream(plain));
	}

	@Test
	public void keyMustBeSixteenBytes() {
		// An 8-byte key is refused; only 16 bytes are accepted.
		assertThrows(IllegalArgumentException.class, () -> new AesEncryptionSpec(new byte[8]));
	}
}

/*
 * Wraps streams so that written data is AES-CBC encrypted with PKCS5 padding, the ciphertext is
 * GZIP-compressed, and the whole is preceded by a plain "Encrypted(AES)" marker. Reading reverses
 * this: it checks and consumes the marker, inflates, then decrypts. The key and IV are set once at
 * construction and reused for every stream, while a fresh Cipher is created on each call.
 */
package com.rennevik.modeling.encryption;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This class implements the Advanced Encryption Standard (AES/CBC).
 * Written data is encrypted and then GZIPED (and so unzipped, then decrypted)
 *
 */
public class AesEncryptionSpec extends BaseEncryptionSpec {

	/**
	 * IV used by the public constructor; it is 16 bytes, matching the AES block size.
	 */
	private final static byte[] defaultIv = new byte[]{(byte) 0xe3, 0x61, 0x0a, 0x3d, 0x29, 0x13, 0x10, 0x33, 0x3c, 0x3d, 0x0d, 0x04, 0x7a, 0x25, 0x23, (byte) 0xd4};
	private final static Logger logger = LoggerFactory.getLogger(AesEncryptionSpec.class);

	private IvParameterSpec ivSpec;
	private SecretKey secretKey;

		
	/**
	 * Private, so callers outside the class must supply a key.
	 */
	private AesEncryptionSpec() {}

	public AesEncryptionSpec(byte[] key){
		this(key, defaultIv);
	}
	
	/**
	 * Both key and IV must be exactly 16 bytes, and a 16-byte key selects AES-128. A null or
	 * other-length argument throws IllegalArgumentException.
	 */
	private AesEncryptionSpec(byte[] key, byte[] ivBytes) {
		super();

		if(key == null) {
			throw new IllegalArgumentException("The EncryptionSpec cannot be called with null as key");
		}
		if(key.length != 16) {
			throw new IllegalArgumentException("The number of bytes in the key must be 16.");
		}
		if(ivBytes == null) {
			throw new IllegalArgumentException("The EncryptionSpec cannot be called with null as iv");
		}
		if(ivBytes.length != 16) {
			throw new IllegalArgumentException("The number of bytes in the key must be 16.");
		}
		
		secretKey = new SecretKeySpec(key, "AES");
		ivSpec = new IvParameterSpec(ivBytes);
	}

	
	/**
	 * The caller must close the returned stream so the cipher's final padded block and the GZIP
	 * trailer are written.
	 */
	@Override
	public OutputStream encryptStream(OutputStream os) throws IOException {
		
		Cipher cipher = null;
		
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e) {
			logger.debug("Could not initialize the AES Cipher instance using Cipher.ENCRYPT_MODE and given key and iv");
			// Checked cipher setup failures are rethrown unchecked, keeping only the message.
			throw new RuntimeException(e.getMessage());
		}
		
		BufferedOutputStream bufferedOs = new BufferedOutputStream(os);
		GZIPOutputStream gzipOs = new GZIPOutputStream(bufferedOs);
		CipherOutputStream cos = new CipherOutputStream(gzipOs, cipher);
		// The header written by the GZIP constructor is still held in bufferedOs at this point, so
		// writing the marker straight to os places it ahead of all compressed bytes.
		os.write("Encrypted(AES)".getBytes(charset));
		
		os.flush();
		
		return cos;
	}
	
	/**
	 * Consumes the marker from is, leaving the stream at the GZIP data; a mismatch throws
	 * InvalidKeyException instead of returning plain data.
	 */
	@Override
	public InputStream decryptStream(InputStream is) throws InvalidKeyException, IOException {
		
		logger.debug("Check if the stream begins with 'Encrypted file'");
		
		byte[] dataBytes = new byte["Encrypted(AES)".getBytes(charset).length];
		is.read(dataBytes);
		
		String start = new String(dataBytes, charset);
		
		if(!start.equals("Encrypted(AES)")) {
			logger.warn("The inputStream is not an encrypted one!");
			throw new InvalidKeyException("The inputStream is not an encrypted one!");
		}
		
		logger.debug("The stream is encrypted - staring to decrypt it");

		
		Cipher cipher = null;
		
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, this.secretKey, this.ivSpec);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e) {
			// Setup failures surface to the caller as InvalidKeyException.
			throw new InvalidKeyException(e.getMessage());
		}
		
		BufferedInputStream bfi = new BufferedInputStream(is);
		GZIPInputStream gzipi = new GZIPInputStream(bfi);
		// The layers are the inverse of encryptStream: inflate first, then decrypt.
		CipherInputStream cis = new CipherInputStream(gzipi, cipher);
		
		return cis;
	}

	/**
	 * This marker is also what isStreamEncryptedSpecific compares against.
	 */
	@Override
	public String getStartText() {
		return "Encrypted(AES)";
	}


}

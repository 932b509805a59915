package com.rennevik.modeling.commons.auth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.rennevik.modeling.encryption.AesEncryptionSpec;
import com.rennevik.modeling.encryption.EncryptionSpecification;

/**
 * Reads license files and verifies that the issuer signed them.
 * <p>
 * A license file is a properties text with the keys {@code type} (Basic, Standard or Pro),
 * {@code holder}, {@code validFrom} and {@code validUntil} (yyyy-MM-dd), optionally
 * {@code encryptionKey} (base64, 16 bytes), and {@code signature}: the base64 SHA256withRSA
 * signature of the other lines, in the order given, made with the issuer's private key.
 * It is verified against the issuer's public key, looked up as the resource {@value #PUBLIC_KEY_RESOURCE}.
 * A license that cannot be verified, or that is not valid today, is refused; an accepted one is
 * handed to {@link LicenseChecker}.
 */
public class LicenseLoader {

	private static final Logger logger = LoggerFactory.getLogger(LicenseLoader.class);

	public static final String PUBLIC_KEY_RESOURCE = "/com/rennevik/modeling/commons/auth/license-public.der";
	private static final String SIGNATURE_KEY = "signature";

	private LicenseLoader() {}

	public static License load(InputStream license) throws IOException, InvalidLicenseException {
		return load(license, (String) null);
	}

	/**
	 * @param twoFactorPin the pin of the holder's two-factor device, or null; it is handed on as
	 *        given, no device is read here
	 */
	public static License load(InputStream license, String twoFactorPin) throws IOException, InvalidLicenseException {
		Properties props = readVerified(license);
		// The same properties supply the license fields and the optional encryption key.
		return toLicense(props, props);
	}

	/**
	 * Loads a license together with a separate encryption license, whose key is used for encryption
	 */
	public static License load(InputStream license, InputStream encryptLicense) throws IOException, InvalidLicenseException {
		return load(license, encryptLicense, null);
	}

	public static License load(InputStream license, InputStream encryptLicense, String twoFactorPin)
			throws IOException, InvalidLicenseException {
		Properties props = readVerified(license);
		// Both files must pass signature verification. Only the second file's key is used, and a
		// key in the first is ignored.
		Properties encProps = readVerified(encryptLicense);
		if (encProps.getProperty("encryptionKey") == null)
			throw new InvalidLicenseException("The encryption license holds no encryption key");
		return toLicense(props, encProps);
	}

	private static License toLicense(Properties props, Properties encProps) throws InvalidLicenseException {
		License.Type type;
		try {
			// Case-insensitive. A missing type becomes the empty name and gets the unknown-type
			// error.
			type = License.Type.valueOf(props.getProperty("type", "").trim().toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new InvalidLicenseException("Unknown license type: " + props.getProperty("type"));
		}
		EncryptionSpecification spec = null;
		String key = encProps.getProperty("encryptionKey");
		if (key != null) {
			try {
				// Malformed base64 is reported as an invalid key.
				spec = new AesEncryptionSpec(Base64.getDecoder().decode(key.trim()));
			} catch (IllegalArgumentException e) {
				throw new InvalidLicenseException("Invalid encryption key in license");
			}
		}
		License license = new License(type, props.getProperty("holder"), date(props, "validFrom"), date(props, "validUntil"), spec);
		// a verified license that is valid today becomes the license of the running program
		LicenseChecker.check(license);
		return license;
	}

	private static Date date(Properties props, String key) throws InvalidLicenseException {
		try {
			// A new format per call, as SimpleDateFormat is not thread-safe. Non-lenient, so
			// out-of-range fields such as month 13 are refused. Dates mean midnight in the default
			// time zone.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			format.setLenient(false);
			return format.parse(props.getProperty(key, "").trim());
		} catch (ParseException e) {
			throw new InvalidLicenseException("Invalid date '" + key + "' in license");
		}
	}

	/**
	 * Reads the license text and verifies its signature
	 */
	private static Properties readVerified(InputStream stream) throws IOException, InvalidLicenseException {
		if (stream == null)
			throw new InvalidLicenseException("No license given");
		String text;
		// The stream is closed once read, whether or not the license verifies.
		try (InputStream in = stream) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			text = bytes.toString(StandardCharsets.UTF_8);
		}

		StringBuilder signed = new StringBuilder();
		String signature = null;
		// Signed data is every non-blank line except the signature, each ended by '\n'. So CRLF
		// endings and blank lines do not change verification, but spaces inside a line do.
		for (String line : text.split("\\r?\\n")) {
			// Only a line starting exactly with "signature=" counts. A later one replaces an
			// earlier one.
			if (line.startsWith(SIGNATURE_KEY + "="))
				signature = line.substring(SIGNATURE_KEY.length() + 1).trim();
			else if (!line.trim().isEmpty())
				signed.append(line).append('\n');
		}
		if (signature == null || signed.length() == 0)
			throw new InvalidLicenseException("The given file is not a valid license");

		if (!verify(signed.toString().getBytes(StandardCharsets.UTF_8), signature))
			throw new InvalidLicenseException("The license is not valid: its signature could not be verified");

		Properties props = new Properties();
		// Parsed from the signed lines only, so the signature never appears among the properties.
		props.load(new StringReader(signed.toString()));
		return props;
	}

	private static boolean verify(byte[] data, String signatureB64) {
		try (InputStream keyStream = LicenseLoader.class.getResourceAsStream(PUBLIC_KEY_RESOURCE)) {
			// Without the bundled issuer key, no license verifies.
			if (keyStream == null) {
				logger.debug("No issuer key available to verify licenses against");
				return false;
			}
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyStream.readAllBytes()));
			Signature sig = Signature.getInstance("SHA256withRSA");
			sig.initVerify(key);
			sig.update(data);
			return sig.verify(Base64.getDecoder().decode(signatureB64));
		} catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
			logger.debug("License signature could not be verified", e);
			return false;
		}
	}
}

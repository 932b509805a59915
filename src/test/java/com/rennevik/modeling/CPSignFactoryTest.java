/*
 * Checks that CPSignFactory throws InvalidLicenseException from its constructor when the licence
 * stream has well-formed fields but a signature the issuer never made.
 */
package com.rennevik.modeling;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.rennevik.modeling.commons.auth.InvalidLicenseException;

public class CPSignFactoryTest {

	@Test
	public void refusesLicenseNotSignedByTheMaker() {
		String license = "type=PRO\nholder=someone\nvalidFrom=2020-01-01\nvalidUntil=2099-01-01\n"
				+ "signature=c2lnbmVkIGJ5IHNvbWVvbmUgZWxzZQ==\n";
		assertThrows(InvalidLicenseException.class,
				() -> new CPSignFactory(new ByteArrayInputStream(license.getBytes(StandardCharsets.UTF_8))));
	}
}

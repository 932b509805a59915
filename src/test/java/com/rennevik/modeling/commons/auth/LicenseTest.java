/*
 * Checks that LicenseLoader refuses licence text it cannot verify, through each load overload, and
 * that LicenseChecker gates access by the registered licence. A missing or expired licence is
 * refused, BASIC allows predicting but not saving, and STANDARD allows saving and detailed output.
 * The checker's state is static and is reset after each test.
 */
package com.rennevik.modeling.commons.auth;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class LicenseTest {

	private static final long DAY = 24L * 3600 * 1000;

	@AfterEach
	public void reset() {
		LicenseChecker.reset();
	}

	private static ByteArrayInputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void licenseNotSignedByTheIssuerIsRefused() {
		String body = "type=Pro\nholder=Someone\nvalidFrom=2020-01-01\nvalidUntil=2099-12-31\n";
		// A well-formed base64 signature field that the issuer never made.
		String forged = body + "signature=" + Base64.getEncoder().encodeToString(new byte[256]) + "\n";
		assertThrows(InvalidLicenseException.class, () -> LicenseLoader.load(stream(forged)));
		// Each overload of load must throw for this text, as must text that is not a licence at
		// all.
		assertThrows(InvalidLicenseException.class, () -> LicenseLoader.load(stream(body), "1234"));
		assertThrows(InvalidLicenseException.class, () -> LicenseLoader.load(stream(forged), stream(forged)));
		assertThrows(InvalidLicenseException.class, () -> LicenseLoader.load(stream("not a license")));
	}

	@Test
	public void checkerRefusesExpiredOrMissingLicenseAndLimitsBasic() throws Exception {
		// With no licence registered, checkLicense throws; it still throws after an expired
		// licence is checked, so a refused licence is not registered.
		assertThrows(InvalidLicenseException.class, LicenseChecker::checkLicense);
		Date now = new Date();
		// This window closed one day ago.
		License expired = new License(License.Type.PRO, "Holder", new Date(now.getTime() - 10 * DAY), new Date(now.getTime() - DAY), null);
		assertThrows(InvalidLicenseException.class, () -> LicenseChecker.check(expired));
		assertThrows(InvalidLicenseException.class, LicenseChecker::checkLicense);

		License basic = new License(License.Type.BASIC, "Holder", new Date(now.getTime() - DAY), new Date(now.getTime() + DAY), null);
		LicenseChecker.check(basic);
		LicenseChecker.verifyPredictAccess();
		assertThrows(InvalidLicenseException.class, LicenseChecker::verifySaveAccess);

		// Checking a second licence replaces the BASIC one, so save access now passes.
		LicenseChecker.check(new License(License.Type.STANDARD, "Holder", new Date(now.getTime() - DAY), new Date(now.getTime() + DAY), null));
		LicenseChecker.verifySaveAccess();
		assertTrue(LicenseChecker.allowsDetailedOutput());
	}
}

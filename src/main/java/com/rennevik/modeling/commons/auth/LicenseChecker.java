package com.rennevik.modeling.commons.auth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the license of the running program and checks it before guarded operations.
 * A license becomes current through {@link #check(License)}; every other check asks the current one.
 */
public class LicenseChecker {

	private static final Logger logger = LoggerFactory.getLogger(LicenseChecker.class);

	/**
	 * One license for the whole JVM. It is set only by check(License) and read under the class
	 * lock.
	 */
	private static License current;

	private LicenseChecker() {}

	/**
	 * Checks the license and makes it the current one
	 * @throws InvalidLicenseException if the license is missing or not valid today
	 */
	public static synchronized void check(License license) throws InvalidLicenseException {
		if (license == null)
			throw new InvalidLicenseException("No license given");
		if (!license.isValid())
			throw new InvalidLicenseException("The license is expired or not yet valid");
		// Replaced only after both tests pass. A refused license leaves the previous one current.
		current = license;
		logger.debug("License of type {} accepted", license.getTypeName());
	}

	/**
	 * Checks the current license
	 * @throws InvalidLicenseException if there is none or it is no longer valid
	 */
	public static synchronized void check() throws InvalidLicenseException {
		if (current == null)
			throw new InvalidLicenseException("No valid license has been given");
		// Dates are tested again on every check, so a license that expires while the program runs
		// stops passing.
		if (!current.isValid())
			throw new InvalidLicenseException("The license is expired or not yet valid");
	}

	public static void checkLicense() throws InvalidLicenseException {
		check();
	}

	public static void validate() throws InvalidLicenseException {
		check();
	}

	public static void revalidate() throws InvalidLicenseException {
		check();
	}

	public static void validateLicense() throws InvalidLicenseException {
		check();
	}

	public static void verifyPredictAccess() throws InvalidLicenseException {
		check();
	}

	/** Saving models and data needs a Standard or Pro license */
	public static void verifySaveAccess() throws InvalidLicenseException {
		check();
		// current is not null here, since check() throws otherwise.
		if (!current.isStandardOrPro())
			throw new InvalidLicenseException("Need a Standard or PRO License to save models and data");
	}

	public static synchronized boolean canPredict() {
		return current != null && current.isValid();
	}

	public static synchronized boolean canTrain() {
		// False with no license, as canPredict() returns false first.
		return canPredict() && current.isStandardOrPro();
	}

	public static boolean allowsDetailedOutput() {
		return canTrain();
	}

	/** Forgets the current license */
	public static synchronized void reset() {
		current = null;
	}

	/** Called before the program exits on an error: the license is no longer in use */
	public static void onErrorExit() {
		// After this every check fails until a license is checked again.
		reset();
	}
}

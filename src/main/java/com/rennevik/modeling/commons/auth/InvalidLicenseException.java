package com.rennevik.modeling.commons.auth;

/**
 * Thrown when a license is missing, not signed by the issuer, expired, or does not allow the
 * requested operation.
 */
public class InvalidLicenseException extends IllegalAccessException {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, as an IllegalAccessException, so callers must catch or declare it.
	 */
	public InvalidLicenseException(String message) {
		super(message);
	}
}

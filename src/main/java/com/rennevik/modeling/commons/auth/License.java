package com.rennevik.modeling.commons.auth;

import java.util.Date;

import com.rennevik.modeling.encryption.EncryptionSpecification;

/**
 * A license: who holds it, its type, the dates it is valid between and, for licenses that
 * allow encryption, the key that models and data are encrypted with. Licenses are read and
 * verified by {@link LicenseLoader} and checked by {@link LicenseChecker}.
 */
public class License {

	public enum Type {
		BASIC, STANDARD, PRO
	}

	/** The holder of a license */
	public static class Holder {
		private final String displayName;

		public Holder(String displayName) {
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return displayName;
		}
	}

	private final Type type;
	private final Holder holder;
	private final Date validFrom;
	private final Date validUntil;
	private final EncryptionSpecification encryptionSpec;

	public License(Type type, String holder, Date validFrom, Date validUntil, EncryptionSpecification encryptionSpec) {
		this.type = type;
		// The holder name may be null. It is always wrapped in a Holder.
		this.holder = new Holder(holder);
		this.validFrom = validFrom;
		this.validUntil = validUntil;
		this.encryptionSpec = encryptionSpec;
	}

	public Type getType() {
		return type;
	}

	public String getTypeName() {
		// E.g. STANDARD gives "Standard".
		return type.name().charAt(0) + type.name().substring(1).toLowerCase();
	}

	public Holder getHolder() {
		return holder;
	}

	/** True when today lies between the license's start and end dates */
	public boolean isValid() {
		Date now = new Date();
		// Both bounds are inclusive and compared with the current instant. A missing type or date
		// makes the license invalid.
		return type != null && validFrom != null && validUntil != null && !now.before(validFrom) && !now.after(validUntil);
	}

	public boolean isStandardOrPro() {
		// Looks only at the type, not at the dates.
		return type == Type.STANDARD || type == Type.PRO;
	}

	public boolean hasStandardOrProLicense() {
		return isStandardOrPro();
	}

	public boolean hasBasicAccess() {
		return isValid();
	}

	public boolean hasFullAccess() {
		// Needs both a current date range and a Standard or Pro type.
		return isValid() && isStandardOrPro();
	}

	public boolean supportsEncryption() {
		// Depends only on a key being present, not on type or dates.
		return encryptionSpec != null;
	}

	public boolean canEncrypt() {
		return supportsEncryption();
	}

	public boolean hasEncryptionSpec() {
		return supportsEncryption();
	}

	public EncryptionSpecification getEncryptionSpec() {
		return encryptionSpec;
	}

	public EncryptionSpecification getEncryptionSpecification() {
		return encryptionSpec;
	}

	public EncryptionSpecification getEncryptionKey() {
		return encryptionSpec;
	}
}

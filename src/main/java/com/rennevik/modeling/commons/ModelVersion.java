/*
 * Holds a version as three integers and an optional label, reads text through a regular
 * expression, and writes it back as major.minor.patch with an optional "-label". Equality and
 * hashing compare that written text, so parse("1") equals parse("1.0.0"), and a label given after
 * '_' compares equal to the same label given after '-'.
 */
package com.rennevik.modeling.commons;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Version of a model (or of the program): {@code major[.minor[.patch]][-label]}, e.g.
 * {@code 1.0.0} or {@code 0.1.0-SNAPSHOT}. {@link #toString()} gives a text that {@link #parse(String)} reads back.
 */
public class ModelVersion {

	/**
	 * Minor and patch are optional, and the label may follow '-' or '_'; e.g. "2.1_beta" matches
	 * with groups 2, 1, null and beta.
	 */
	private static final Pattern FORMAT = Pattern.compile("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(?:[-_]([A-Za-z0-9.\\-_]+))?");

	private final int major, minor, patch;
	private final String label;

	public ModelVersion(int major, int minor, int patch, String label) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
		// An empty label is stored as null, so toVersionString adds no trailing '-'.
		this.label = (label == null || label.isEmpty()) ? null : label;
	}

	public static ModelVersion getDefault() {
		return new ModelVersion(1, 0, 0, null);
	}

	public static ModelVersion defaultVersion() {
		return getDefault();
	}

	/**
	 * @throws IllegalArgumentException if the text is not a version
	 */
	public static ModelVersion parse(String text) throws IllegalArgumentException {
		if (text == null)
			throw new IllegalArgumentException("Model version cannot be empty");
		Matcher m = FORMAT.matcher(text.trim());
		if (!m.matches())
			throw new IllegalArgumentException("Invalid version: '" + text + "', expected format: major.minor.patch[-label]");
		// Missing minor or patch parts become 0, so "2.1_beta" is written back as 2.1.0-beta; a
		// digit run too large for int makes parseInt throw NumberFormatException, which is an
		// IllegalArgumentException.
		return new ModelVersion(Integer.parseInt(m.group(1)),
				m.group(2) != null ? Integer.parseInt(m.group(2)) : 0,
				m.group(3) != null ? Integer.parseInt(m.group(3)) : 0,
				m.group(4));
	}

	public static ModelVersion fromString(String text) throws IllegalArgumentException {
		return parse(text);
	}

	public String toVersionString() {
		return major + "." + minor + "." + patch + (label != null ? "-" + label : "");
	}

	public String getVersionString() {
		return toVersionString();
	}

	@Override
	public String toString() {
		return toVersionString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ModelVersion && toVersionString().equals(((ModelVersion) o).toVersionString());
	}

	@Override
	public int hashCode() {
		return toVersionString().hashCode();
	}
}

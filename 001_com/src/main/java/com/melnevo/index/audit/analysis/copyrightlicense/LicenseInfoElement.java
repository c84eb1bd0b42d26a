package com.melnevo.index.audit.analysis.copyrightlicense;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The license information of a file, stored as value of the
 * {@link CopyrightLicenseIndex}. Elements are ordered by their license type.
 */
@ExportToTypeScript
public class LicenseInfoElement implements Serializable, Comparable<LicenseInfoElement> {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The attribute name for the {@link #licenseType} field. */
	private static final String JSON_ATTRIBUTE_LICENSE_TYPE = "licenseType";

	/** The attribute name for the {@link #lineNumber} field. */
	private static final String JSON_ATTRIBUTE_LINE_NUMBER = "lineNumber";

	/** The attribute name for the {@link #uniformPath} field. */
	private static final String JSON_ATTRIBUTE_ELEMENT_UNIFORM_PATH = "uniformPath";

	/** The license type, e.g. LGPL. */
	@JsonProperty(JSON_ATTRIBUTE_LICENSE_TYPE)
	private final ELicenseType licenseType;

	/** The line number of the license information. */
	@JsonProperty(JSON_ATTRIBUTE_LINE_NUMBER)
	private final int lineNumber;

	/** The comment containing the license information. */
	@XStreamOmitField
	@JsonIgnore
	private final String comment;

	/**
	 * The uniform path of the element which contains the license information.
	 */
	@JsonProperty(JSON_ATTRIBUTE_ELEMENT_UNIFORM_PATH)
	private final String uniformPath;

	/** Constructor. */
	public LicenseInfoElement(String uniformPath, String comment, ELicenseType licenseType, int lineNumber) {
		this.uniformPath = uniformPath;
		this.comment = comment;
		this.lineNumber = lineNumber;
		this.licenseType = licenseType;
	}

	/** Constructor used for JSON deserialization; the comment is not set. */
	@JsonCreator
	public LicenseInfoElement(@JsonProperty(JSON_ATTRIBUTE_LICENSE_TYPE) ELicenseType licenseType,
			@JsonProperty(JSON_ATTRIBUTE_LINE_NUMBER) int lineNumber,
			@JsonProperty(JSON_ATTRIBUTE_ELEMENT_UNIFORM_PATH) String uniformPath) {
		this.uniformPath = uniformPath;
		this.lineNumber = lineNumber;
		this.licenseType = licenseType;
		// The comment is excluded from JSON and XStream, so deserialized elements never carry it.
		this.comment = null;
	}

	/**
	 * Gets the {@link #comment} field.
	 *
	 * @return the field.
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * Gets the {@link #licenseType} field.
	 *
	 * @return the field.
	 */
	public ELicenseType getLicenseType() {
		return licenseType;
	}

	/**
	 * Gets the {@link #lineNumber} field.
	 *
	 * @return the field.
	 */
	public int getLineNumber() {
		return lineNumber;
	}

	/**
	 * Returns the {@link #uniformPath} field.
	 *
	 * @return the field.
	 */
	public String getUniformPath() {
		return uniformPath;
	}

	@Override
	public int compareTo(LicenseInfoElement o) {
		// Ordering uses only the license type, so elements on different lines or paths can compare
		// equal while not being equal.
		return licenseType.compareTo(o.licenseType);
	}
}

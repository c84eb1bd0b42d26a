package com.melnevo.index.findings;

/**
 * Element names from Checkstyle XML report
 */
public enum ECheckstyleReportElements {
	/**
	 * Top-level element per checked file; lowercase name must match the XML.
	 */
	file,
	/**
	 * A child contained in the file element that contains the information of a finding.
	 */
	error
}

package com.melnevo.index.findings;

/**
 * Attributes of xml files from checkstyle
 */
public enum ECheckstyleReportAttributes {
	/**
	 * Names are used as XML attribute names, so they must stay lowercase.
	 */
	message,
	line,
	name
}

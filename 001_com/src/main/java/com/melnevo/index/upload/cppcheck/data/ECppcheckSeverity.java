package com.melnevo.index.upload.cppcheck.data;

import com.melnevo.index.upload.cppcheck.CppcheckSeverityConverter;
import com.thoughtworks.xstream.annotations.XStreamConverter;

/** Severities of cppcheck findings. */
@XStreamConverter(CppcheckSeverityConverter.class)
public enum ECppcheckSeverity {

	/**
	 * Real errors (i.e. memory leaks, null pointer, buffer overflows, exceptions thrown during cleanup, uninitialized
	 * variables and division by zero)
	 */
	ERROR("Error"),
	/** Possible errors (same as error but not sure that the errors are real)) */
	WARNING("Warning"),
	/**
	 * Coding style checks (unused functions, redundant code, constness, operator precedence, possible mistakes) (use
	 * --inconclusive to get even more possible mistakes)
	 */
	STYLE("Style"),
	/** Non-optimal code (use STL algorithms instead of hand made code, redundant code..) */
	PERFORMANCE("Performance"),
	/** 64-bit portability */
	PORTABILITY("Portability"),
	/** Information message about the code */
	INFORMATION("Information"),
	/** Fallback for severities that are not known. Has no analysis group. */
	UNKNOWN(null);

	/**
	 * Null only for UNKNOWN; callers copying it must allow a missing group.
	 */
	private final String analysisGroupName;

	/**
	 * Declaration order sets the sort order used by CppcheckError.compareTo, so reordering
	 * constants changes the output order of the extracted rules.
	 */
	ECppcheckSeverity(String analysisGroupName) {
		this.analysisGroupName = analysisGroupName;
	}

	/** Returns the name of the Cppcheck analysis group that the given finding belongs to. */
	public String getAnalysisGroupName() {
		return analysisGroupName;
	}

}

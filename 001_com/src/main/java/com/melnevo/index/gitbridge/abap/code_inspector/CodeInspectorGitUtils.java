package com.melnevo.index.gitbridge.abap.code_inspector;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility functions for the Code Inspector import.
 */
public abstract class CodeInspectorGitUtils {

	/** the file suffix for code inspector files */
	public static final String CODE_INSPECOTR_FILE_SUFFIX = ".sci";
	/**
	 * Finding ids that indicate that an extended check of the Code Inspector failed
	 * during execution.
	 */
	public static final Set<String> FAILED_EXTENDED_CHECK_MESSAGE_CODES = CollectionUtils.asHashSet("0000", "0033");

	/**
	 * Returns a CI results file name based on the provided ABAP file name.
	 */
	public static String buildCodeInspectorFileName(String abapFileName) {
		// If the name does not end in .abap, the suffix is simply appended, e.g. "x.abap" gives
		// "x.sci".
		return StringUtils.stripSuffix(abapFileName, ".abap") + CODE_INSPECOTR_FILE_SUFFIX;
	}

	/**
	 * Returns an ABAP file name based on the provided CI results file name.
	 */
	public static String buildAbapFileName(String ciFileName) {
		// This is the inverse of buildCodeInspectorFileName for names that end in the .sci suffix.
		return StringUtils.stripSuffix(ciFileName, CODE_INSPECOTR_FILE_SUFFIX) + ".abap";
	}

}

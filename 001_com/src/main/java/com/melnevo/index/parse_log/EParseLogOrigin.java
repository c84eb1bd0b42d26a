package com.melnevo.index.parse_log;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The possible origins of a {@link ParseLogEntry}.
 * 
 */
@ExportToTypeScript
public enum EParseLogOrigin {

	/** The entry originated from a WARNING emitted by the scanner. */
	SCANNER,

	/** The entry originated from a WARNING emitted by the parser. */
	PARSER,

	/** The entry originated from an error / warning raised by Clang tidy. */
	CLANG_TIDY

}

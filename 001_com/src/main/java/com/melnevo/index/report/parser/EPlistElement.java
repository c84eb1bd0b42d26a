package com.melnevo.index.report.parser;

/**
 * Plist tags that the parser tells apart. Tag names outside this list map to OTHER instead of
 * causing an error.
 */
public enum EPlistElement {

	/** Root element. */
	PLIST,

	/** Dictionary element. */
	DICT,

	/** Array element. */
	ARRAY,

	/** Key */
	KEY,

	/** String */
	STRING,

	/** Integer */
	INTEGER,

	/**
	 * All other tags. The list above is incomplete, as parsing is permissive, i.e.
	 * missing tags do not necessarily result in parsing errors. All other elements
	 * are simply mapped to this enumeration value.
	 */
	OTHER;

}

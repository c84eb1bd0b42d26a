package com.melnevo.index.report.parser;

/**
 * Plist dictionary keys that the parser reads. Any other key maps to OTHER, so unknown keys are
 * tolerated.
 */
public enum EPlistKey {

	/** Files */
	FILES,

	/** Diagnostics */
	DIAGNOSTICS,

	/** Description */
	DESCRIPTION,

	/** Category */
	CATEGORY,

	/** Line */
	LINE,

	/** File */
	FILE,

	/** Location */
	LOCATION,

	/** Column */
	COL,

	/** Path */
	PATH,

	/** Kind */
	KIND,

	/** Message */
	MESSAGE,

	/** Ranges */
	RANGES,

	/**
	 * All other keys. The list above is incomplete, as parsing is permissive , i.e.
	 * missing keys do not necessarily result in parsing errors. All other keys are
	 * simply mapped to this enumeration value.
	 */
	OTHER

};

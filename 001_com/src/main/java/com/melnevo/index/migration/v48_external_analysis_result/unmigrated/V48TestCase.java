package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;

/**
 * Storage version 48 base shape of a test case, identified by its uniform path.
 */
public class V48TestCase implements Serializable {

	/**
	 * Base class of the stored test details, so it is read with them.
	 */
	private static final long serialVersionUID = 1L;

	/** The uniform path of the test. */
	private String uniformPath;
}

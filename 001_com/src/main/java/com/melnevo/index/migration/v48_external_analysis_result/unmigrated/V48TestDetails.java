package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

/**
 * Storage version 48 shape of the details of a test: where its source is and its content.
 */
public class V48TestDetails extends V48TestCase {

	/**
	 * Adds source path and content to the test case.
	 */
	private static final long serialVersionUID = 1L;

	/** Path to the source of the test. */
	private String sourcePath;

	/** Content of the test. */
	private String content;
}

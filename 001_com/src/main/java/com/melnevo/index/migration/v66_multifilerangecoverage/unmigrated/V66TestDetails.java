/*
 * Serializable shape holding a test's uniform path, source path and content as plain strings, with
 * no behaviour of its own.
 */
package com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated;

import java.io.Serializable;

/**
 * Definition of v66 location. See {@link MigrateVersion78ExternalAnalysisMultiFileRangeCoverage}.
 */
public class V66TestDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uniformPath;

	private String sourcePath;

	private String content;
}

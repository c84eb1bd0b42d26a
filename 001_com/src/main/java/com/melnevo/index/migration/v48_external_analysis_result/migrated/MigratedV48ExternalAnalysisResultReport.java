/*
 * Wraps a list of report strings as a migrated result, together with a path prefix and a report
 * format.
 */
package com.melnevo.index.migration.v48_external_analysis_result.migrated;

import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

public class MigratedV48ExternalAnalysisResultReport extends MigratedV48ExternalAnalysisResult<List<String>> {
	private static final long serialVersionUID = 1L;
	private final List<String> reports;
	private final String pathPrefix;
	private final String reportFormat;

	public MigratedV48ExternalAnalysisResultReport(List<String> reports, String pathPrefix, String reportFormat) {
		this.reports = reports;
		this.reportFormat = reportFormat;
		// The prefix passes through StringUtils.emptyIfNull, while the report list and the format
		// are stored exactly as given.
		this.pathPrefix = StringUtils.emptyIfNull(pathPrefix);
	}
}

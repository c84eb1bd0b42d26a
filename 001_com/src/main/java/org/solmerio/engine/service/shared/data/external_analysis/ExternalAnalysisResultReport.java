package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.List;

/**
 * Encapsulates raw reports (their contents) together with the path prefix and format they were
 * uploaded with, to be parsed later.
 */
public class ExternalAnalysisResultReport extends ExternalAnalysisResult<List<String>> {

	private static final long serialVersionUID = 1L;

	/** The contents of the reports. */
	private final List<String> reports;

	/** The path prefix the reports were uploaded with (never {@code null}). */
	private final String pathPrefix;

	/** The format of the reports. */
	private final String reportFormat;

	/** Constructor. */
	public ExternalAnalysisResultReport(List<String> reports, String pathPrefix, String reportFormat) {
		this.reports = reports;
		// A null prefix becomes "", so getPathPrefix never returns null; reports and reportFormat
		// are stored unchecked.
		if (pathPrefix == null) {
			pathPrefix = "";
		}
		this.pathPrefix = pathPrefix;
		this.reportFormat = reportFormat;
	}

	@Override
	public List<String> getData() {
		return reports;
	}

	/** @see #pathPrefix */
	public String getPathPrefix() {
		return pathPrefix;
	}

	/** @see #reportFormat */
	public String getReportFormat() {
		return reportFormat;
	}
}

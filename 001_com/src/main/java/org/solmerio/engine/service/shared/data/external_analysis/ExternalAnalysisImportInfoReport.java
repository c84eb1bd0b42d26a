package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;

/** Raw import info for {@link EExternalAnalysis#REPORT}. */
public class ExternalAnalysisImportInfoReport extends ExternalAnalysisImportInfo<List<String>> {

	/** Unique version ID */
	private static final long serialVersionUID = 1;

	/**
	 * Prefix for uniform paths of {@link ExternalAnalysisImportInfoReport}. This
	 * uniform path signals that the report is still in raw format but probably
	 * consists of many reports and thus cannot be handled directly as a regular
	 * {@link EExternalAnalysis#REPORT} but has to be merged first. For more
	 * information see {@link EExternalAnalysis#MERGE_REPORTS}.
	 */
	private static final String RAW_REPORTS_PATH_PREFIX = "##raw-reports-uniform-path##-";

	/** Label for {@link #getPathPrefix()}. */
	private static final String PATH_PREFIX_PROPERTY = "pathPrefix";

	/** Label for {@link #getReportFormat()}. */
	private static final String REPORT_FORMAT_PROPERTY = "reportFormat";

	/** Label for {@link #getData()}. */
	private static final String REPORTS_PROPERTY = "reports";

	/**
	 * The actual reports as string based data. The details depend on the report
	 * format.
	 */
	@JsonProperty(REPORTS_PROPERTY)
	private final List<String> reports;

	/**
	 * Path prefix that will be prepended to every file path that is contained within
	 * a report.
	 */
	@JsonProperty(PATH_PREFIX_PROPERTY)
	private final String pathPrefix;

	/** File format of the actual reports. */
	@JsonProperty(REPORT_FORMAT_PROPERTY)
	private final String reportFormat;

	/** Constructor used by Jackson and the {@link Builder}. */
	@JsonCreator
	private ExternalAnalysisImportInfoReport(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(PATH_PREFIX_PROPERTY) String pathPrefix,
			@JsonProperty(REPORT_FORMAT_PROPERTY) String reportFormat,
			@JsonProperty(REPORTS_PROPERTY) List<String> reports) {

		super(uniformPath);
		// The Builder passes an EReportFormat constant name. From JSON any string is accepted
		// unchecked.
		this.reportFormat = reportFormat;
		// A missing prefix becomes empty, so getPathPrefix() never returns null.
		this.pathPrefix = StringUtils.emptyIfNull(pathPrefix);
		// The list is not copied, so it stays shared with the Builder that built it.
		this.reports = reports;
	}

	/** {@inheritDoc} */
	@Override
	public List<String> getData() {
		return reports;
	}

	/** Returns the file path prefix. */
	public String getPathPrefix() {
		return pathPrefix;
	}

	/** Returns the report format. */
	public String getReportFormat() {
		return reportFormat;
	}

	/** {@inheritDoc} */
	@Override
	public ExternalAnalysisResultReport createAnalysisResult() {
		// Raw reports have to be merged and parsed first. Callers must check isRawReportPath()
		// before asking for a result.
		throw new UnsupportedOperationException(
				"This method should never be called. Raw reports need to be parsed into regular reports instead.");
	}

	/** Returns <code>true</code> if the given path is a raw report path. */
	public static boolean isRawReportPath(String uniformPath) {
		// A null path fails here. Every path produced by Builder.build() matches.
		return uniformPath.startsWith(RAW_REPORTS_PATH_PREFIX);
	}

	/**
	 * Builder for {@link ExternalAnalysisImportInfoReport}.
	 *
	 * Incrementally gets filled with reports while updating a MD5 checksum. The
	 * uniform path is created by prepending {@link #RAW_REPORTS_PATH_PREFIX} to the
	 * hex encoded MD5 checksum. This choice allows raw report objects with the same
	 * reports in the same order to indicate that they describe essentially the same
	 * info and thus support deduplication.
	 */
	public static class Builder {

		/** MD5 checksum of the reports. */
		@JsonProperty("md5")
		private final MessageDigest md5 = Digester.getMD5();

		/**
		 * Prefix for resolving paths of import paths. See
		 * {@link ExternalAnalysisImportInfoReport#getPathPrefix()}.
		 */
		@JsonProperty(PATH_PREFIX_PROPERTY)
		private final String pathPrefix;

		/** Report format. */
		@JsonProperty(REPORT_FORMAT_PROPERTY)
		private final EReportFormat reportFormat;

		/** The reports to merge. */
		@JsonProperty(REPORTS_PROPERTY)
		private final List<String> reports = new ArrayList<>();

		/** Constructor taking report format and file path prefix. */
		public Builder(String pathPrefix, EReportFormat reportFormat) {
			this.pathPrefix = pathPrefix;
			this.reportFormat = reportFormat;
		}

		/** Adds a report. */
		public Builder addReport(String report) {
			reports.add(report);
			// The report is hashed in pieces of at most 1000 chars. For example, a 2500-char
			// report gives pieces 0-999, 1000-1999 and 2000-2499. An empty report is still listed
			// but adds nothing to the hash.
			int chunkSize = 1000;
			for (int i = 0; i < report.length(); i += chunkSize) {
				md5.update(StringUtils.stringToBytes(report.substring(i, Math.min(report.length(), i + chunkSize))));
			}
			return this;
		}

		/** Creates the import info from the accumulated content. */
		public ExternalAnalysisImportInfoReport build() {
			// Only the reports and their order feed the hash, so builders with a different prefix
			// or format but the same reports get the same path. MessageDigest.digest() resets the
			// digest, so a second build() call hashes only reports added after the first.
			String uniformPath = RAW_REPORTS_PATH_PREFIX + StringUtils.encodeAsHex(md5.digest());
			// The builder's own list is handed over, so later addReport() calls also change the
			// built object.
			return new ExternalAnalysisImportInfoReport(uniformPath, pathPrefix, reportFormat.name(), reports);
		}
	}
}

package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The descriptor variant of a {@link QualityReport}, which does not contain any
 * slide data and can be used for high-level reporting.
 * 
 */
@ExportToTypeScript
public class QualityReportDescriptor implements Serializable {

	/**
	 * The serialVersionUID for saving and loading from the
	 * {@link QualityReportsIndex} index.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The name for the property holding the {@link ReportMetaInfo}
	 */
	protected static final String METAINFO_PROPERTY_NAME = "metaInfo";

	/**
	 * The name for the property holding the {@link ReportProfile}
	 */
	protected static final String REPORT_PROFILE_PROPERTY_NAME = "reportProfile";

	/** The meta information of the quality report. */
	@JsonProperty(METAINFO_PROPERTY_NAME)
	private final ReportMetaInfo metaInfo;

    /** The reportProfile contains report-wide configurations */
    @JsonProperty(REPORT_PROFILE_PROPERTY_NAME)
    private final ReportProfile reportProfile;

	/**
	 * The parameter names come from the same constants as the field annotations and
	 * QualityReport's creator, so renaming them breaks reading stored JSON. Stored reports also
	 * use Java serialization, so changing serialVersionUID makes existing entries unreadable.
	 */
	@JsonCreator
	public QualityReportDescriptor(@JsonProperty(METAINFO_PROPERTY_NAME) ReportMetaInfo metaInfo,
								   @JsonProperty(REPORT_PROFILE_PROPERTY_NAME) ReportProfile reportProfile) {
		this.metaInfo = metaInfo;
        this.reportProfile = reportProfile;
	}

	/**
	 * Returns the meta information of this quality report storage entry.
	 */
	public ReportMetaInfo getMetaInfo() {
		return metaInfo;
    }

    /**
     * Returns the {@link ReportProfile} for this storage entry.
     */
    public ReportProfile getReportProfile() {
        return reportProfile;
    }

}

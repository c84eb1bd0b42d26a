package com.melnevo.index.report.generic;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.report.parser.ReportParserException;

import javax.annotation.Nullable;

import org.solmerio.engine.service.api.util.IExternalUploadRequestPart;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Bean that stores external finding data.
 */
public class ExternalFindingFileData implements IExternalUploadRequestPart {

	/** The individual file data. */
	@JsonProperty("findings")
	private ExternalFindingData[] findings;

	/** The path for which the data is reported. */
	@JsonProperty("path")
	private String path;
	
	/** The file content. */
	@JsonProperty("content")
	@Nullable
	private String content;

	/** Validates the data. */
	public void validate() throws ReportParserException {
		// The path is checked before the findings, so one bad file entry aborts validation of the
		// whole upload.
		if (StringUtils.isEmpty(getPath())) {
                throw new ReportParserException("The finding path may not be empty/null!");
		}

		// getFindings() never returns null, so a file without "findings" passes validation with no
		// findings.
		for (ExternalFindingData finding : getFindings()) {
			if (finding == null) {
				continue;
			}
			finding.validate();
		}

	}

	/** @see #findings */
	public ExternalFindingData[] getFindings() {
		if (findings == null) {
			return new ExternalFindingData[0];
		}
		return findings;
	}

	/** @see #path */
	public String getPath() {
		return path;
	}

	/** @see #content */
	public String getContent() {
		return content;
	}
	
}

package com.melnevo.index.findings.calculation;

import io.swagger.v3.oas.annotations.Parameter;

import java.util.regex.Pattern;

import javax.ws.rs.QueryParam;

import org.solmerio.engine.service.api.provider.UnresolvedBaseline;

/** Settings used to filter findings. */
public class FindingsFilterSettings extends BasicFindingsFilterSettings {

	/** Helper string used by Swagger to describe baseline query parameter */
	public static final String BASELINE_PARAMETER_DESCRIPTION = "The baseline name or baseline timestamp";

	/** Parameter name for qualified name of the element. */
	public static final String QUALIFIED_NAME_PARAMETER = "qualified-name";

	/** Parameter name for the baseline. */
	private static final String BASELINE_PARAMETER_NAME = "baseline";

	/** Parameter name for findings in changed code filtering. */
	private static final String CHANGED_CODE_FINDINGS_PARAMETER_NAME = "include-changed-code-findings";

	/** Parameter name for blacklist's rationale property filtering. */
	private static final String BLACKLIST_RATIONALE_PARAMETER_NAME = "blacklistRationale";

	/**
	 * A baseline that should be used as a start.
	 */
	@QueryParam(BASELINE_PARAMETER_NAME)
	@Parameter(description = "The baseline name or baseline timestamp, with regards to which the findings shall be filtered.")
	private UnresolvedBaseline baseline;

	/** The qualified name to filter findings by. */
	@QueryParam(QUALIFIED_NAME_PARAMETER)
	@Parameter(description = "If this parameter is given, general findings and such covering the specified qualified location are returned.")
	private String qualifiedName;

	/** Whether to include changed code findings. */
	@QueryParam(CHANGED_CODE_FINDINGS_PARAMETER_NAME)
	@Parameter(description = "If this is true, findings in changed code as included as well. Only used if a baseline is provided as well.")
	private boolean includeChangedCodeFindings;

	/**
	 * Pattern matched against the blacklist rationale of findings.
	 */
	@QueryParam(BLACKLIST_RATIONALE_PARAMETER_NAME)
	@Parameter(description = "A pattern to be matched against the rationale for which the findings was tolerated or marked as false positive.")
	private Pattern blacklistRationaleFilter;

	/** #blacklistRationaleFilter */
	public Pattern getBlacklistRationaleFilter() {
		// Null when the query parameter is absent; filterByBlacklistRationale then returns its
		// input unchanged.
		return blacklistRationaleFilter;
	}

	/** #includeChangedCodeFindings */
	public boolean isIncludeChangedCodeFindings() {
		// A primitive, so it is false when the query parameter is absent.
		return includeChangedCodeFindings;
	}

	/** #baseline */
	public UnresolvedBaseline getBaseline() {
		// Null when the query parameter is absent.
		return baseline;
	}

	/** Returns {#qualifiedName}. May be <code>null</code>. */
	public String getQualifiedName() {
		// Null makes filterFindingsByQualifiedName return its input unchanged.
		return qualifiedName;
	}

}

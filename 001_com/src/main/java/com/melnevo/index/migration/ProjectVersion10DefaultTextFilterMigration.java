package com.melnevo.index.migration;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Adds the new default text filters for AMDPs to the ABAP project configuration
 */
public class ProjectVersion10DefaultTextFilterMigration extends DefaultTextFilterMigrationBase {

	public static final String[] DEFAULT_AMDP_TEXT_FILTERS = {
			"## AMDP bodies, since these are not implemented in ABAP, but SQLScript.",
			"(?i)(?s)(?<=\\smethod [^ ]{1\\,30} BY DATABASE (FUNCTION|PROCEDURE) FOR [^.]{1\\,500}\\.).*?(?=\\sendmethod\\s*\\.)",
			"## Additions to the method headers that are special to AMDPs",
			"(?i)(?s)(?<=\\smethod [^ ]{1\\,30}) BY DATABASE (FUNCTION|PROCEDURE) FOR [^.]{1\\,500}(?=\\.)"};

	/**
	 * Creates a new instance for the given connector type.
	 *
	 * @param connectorType The type of connector for which this migration should be applied.
	 */
	public ProjectVersion10DefaultTextFilterMigration(String connectorType) {
		super(connectorType, ".abap");
	}

	@Override
	protected String getNewTextFilter(String oldTextFilterValue) {
		// The old value is discarded and the whole option is set to the AMDP filters, one per
		// line.
		return StringUtils.concat(DEFAULT_AMDP_TEXT_FILTERS, "\n");
	}

	@Override
	protected boolean textFilterShallBeReplaced(String textFilterValue) {
		// Only empty or missing filter values are replaced.
		return StringUtils.isEmpty(textFilterValue);
	}

}

package com.melnevo.index.migration;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Fixes the new default text filters for AMDPs introduced with {@link ProjectVersion10DefaultTextFilterMigration
 * 10} in the ABAP project configuration.
 */
public class ProjectVersion11DefaultTextFilterMigration extends DefaultTextFilterMigrationBase {

	public static final String[] DEFAULT_AMDP_TEXT_FILTERS = {
			"## AMDP bodies, since these are not implemented in ABAP, but SQLScript.",
			"(?i)(?s)(?<=\\bmethod [^ ]{1\\,62} BY DATABASE (FUNCTION|PROCEDURE) FOR [^.]{1\\,500}\\.).*?(?<=\\bendmethod\\s{0\\,100}\\.)",
			"## Additions to the method headers that are special to AMDPs",
			"(?i)(?s)(?<=\\bmethod [^ ]{1\\,62}) BY DATABASE (FUNCTION|PROCEDURE) FOR [^.]{1\\,500}(?=\\.)" };

	/**
	 * Creates a new instance for the given connector type.
	 *
	 * @param connectorType The type of connector for which this migration should be applied.
	 */
	public ProjectVersion11DefaultTextFilterMigration(String connectorType) {
		super(connectorType, ".abap");
	}


	@Override
	protected String getNewTextFilter(String oldTextFilterValue) {
		Map<String, String> replacements = new HashMap<>();
		// Maps the old patterns to the new ones; the other entries are comments and are identical
		// in both versions.
		replacements.put(ProjectVersion10DefaultTextFilterMigration.DEFAULT_AMDP_TEXT_FILTERS[1],
				DEFAULT_AMDP_TEXT_FILTERS[1]);
		replacements.put(ProjectVersion10DefaultTextFilterMigration.DEFAULT_AMDP_TEXT_FILTERS[3],
				DEFAULT_AMDP_TEXT_FILTERS[3]);

		// reduce recurring spaces to generate a simple regexp search, keeping the line breaks between filters
		return StringUtils
				.replaceFromMap(oldTextFilterValue.replaceAll(" +", " "), replacements);
	}

	@Override
	protected boolean textFilterShallBeReplaced(String textFilterValue) {
		// reduce new lines and recurring spaces to generate a simple regexp search
		return StringUtils.containsOneOf(textFilterValue.replace("\n", "").replaceAll(" +", " "),
				ProjectVersion10DefaultTextFilterMigration.DEFAULT_AMDP_TEXT_FILTERS);
	}
}

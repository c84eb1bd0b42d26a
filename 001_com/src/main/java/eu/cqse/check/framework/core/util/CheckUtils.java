package eu.cqse.check.framework.core.util;

/**
 * Utility methods for checks.
 */
public class CheckUtils {

	/** Separator of the parts of check identifiers. */
	private static final String IDENTIFIER_SEPARATOR = "/";

	/** Builds the identifier of a check from its category, group and name. */
	public static String buildIdentifier(String categoryName, String groupName, String checkName) {
		// E.g. "Code Anomalies", "Naming", "Name" give "Code Anomalies/Naming/Name". A "/" inside
		// a part is not escaped.
		return categoryName + IDENTIFIER_SEPARATOR + groupName + IDENTIFIER_SEPARATOR + checkName;
	}
}

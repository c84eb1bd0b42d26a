package com.melnevo.index.issues.jira;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parses the string form of Jira's sprint field, taking the values of the "name=" entries.
 */
public class JiraCustomSprintFieldParser {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The bracket is escaped because String.split takes a regular expression.
	 */
	private static final String OPEN_ARRAY_CHARACTER = "\\[";

	private static final String CLOSE_ARRAY_CHARACTER = "]";

	private static final String COMMA = ",";

	private static final String EQUALS = "=";

	private static final String NAME_KEY = "name";

	/** 
	 * Returns the sprint names from a custom Jira sprint field, joined by ", ", if available,
	 * otherwise returns an empty string.
	 * 
	 * @param sprintField raw custom Jira sprint field 
	 * @return the sprint names or an empty string
	 */
	public static String getSprintNamesOrEmpty(String sprintField) {
		if (isStringNullOrEmpty(sprintField)) {
			LOGGER.warn("Empty or null Jira custom sprint field");
			return "";
		}

		List<String> sprintNames = new ArrayList<String>();

		try {
			// Splits only at the first "[", so any later brackets stay inside the body. With no
			// "[", jsonStrings[1] throws and the empty string is returned.
			String jsonStrings[] = sprintField.split(OPEN_ARRAY_CHARACTER, 2);
			int lastArrayClosure = jsonStrings[1].lastIndexOf(CLOSE_ARRAY_CHARACTER);
			// Cuts at the last "]". If there is none, lastIndexOf gives -1 and substring throws,
			// which is handled below.
			sprintField = jsonStrings[1].substring(0, lastArrayClosure);
			// Splitting on every comma breaks names that contain a comma, so only the part before
			// that comma is kept. Text after "=" is also lost if the name contains "=".
			String fields[] = sprintField.split(COMMA);

			for (String f : fields) {
				String field[] = f.split(EQUALS);
				if (field[0].equals(NAME_KEY)) {
					// "name=" followed by nothing yields a single-element array, so field[1]
					// throws and the whole field is treated as malformed.
					sprintNames.add(field[1].trim());
				}
			}
			// Several sprints give, for example, "Sprint 1, Sprint 2". If no name key is found,
			// the result is an empty string.
			return StringUtils.concat(sprintNames, ", ");
		} catch (ArrayIndexOutOfBoundsException | StringIndexOutOfBoundsException e) {
			LOGGER.warn("Malformed custom sprint field");
			return "";
		}
	}
	
	private static boolean isStringNullOrEmpty(String string) {
		return string == null || string.isEmpty();
	}
}

package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.connector.ConnectorMigrationBase;

import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Adds the .objectpaths files to the included file names of connectors that include ABAP source files, unless they
 * are already included.
 */
public class ProjectVersion12IncludeObjectPathsMigration extends ConnectorMigrationBase {

	private static final String OBJECTPATHS_COMMENT = "## Files containing full path information for all objects";
	private static final String OBJECTPATHS_FILES_ENTRY = "objectPaths/**.objectpaths";
	private static final Pattern OBJECTPATHS_PATTERN = Pattern.compile("[\n,]\\s*objectPaths/\\*\\*.objectpaths");

	/**
	 * Creates a new instance for the given connector type.
	 *
	 * @param connectorType The type of connector for which this migration should be applied.
	 */
	public ProjectVersion12IncludeObjectPathsMigration(String connectorType) {
		super(connectorType);
	}

	@Override
	public void migrate(Document document, Element connectorElement) throws MigrationException {
		Element optionsElement = getOptionsElement(connectorElement, getConnectorType());
		// Only connectors that include ABAP files are changed.
		if (optionsElement == null || !includesSourceFiles(optionsElement, ".abap")) {
			return;
		}

		Element entryElement = getEntryElement(optionsElement, "Included file names");
		String includedFileNamesValue = getEntryValue(entryElement);

		// A missing entry is left alone, and an entry already listing the file pattern is not
		// duplicated.
		if (entryElement != null && !containsObjectPathsFilesEntry(includedFileNamesValue)) {
			// add the .objectpaths files to the included file names
			setEntryValue(entryElement, includedFileNamesValue + "\n" + "\n"
					+ OBJECTPATHS_COMMENT + "\n"
					+ OBJECTPATHS_FILES_ENTRY);
		}
	}

	private static boolean containsObjectPathsFilesEntry(String includedFileNamesValue) {
		// Splits on commas and whitespace, so the pattern must appear as its own token to count as
		// present.
		return Stream.of(includedFileNamesValue.split("[,\\s\\n]+"))
				.anyMatch(s -> s.equals(OBJECTPATHS_FILES_ENTRY));
	}
}

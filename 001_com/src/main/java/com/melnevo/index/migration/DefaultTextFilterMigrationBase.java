package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.connector.ConnectorMigrationBase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base class for migrations of the default text filter, that replaces certain
 * text filters with custom text filters
 */
public abstract class DefaultTextFilterMigrationBase extends ConnectorMigrationBase {

	/** A file ending specifying the files that are affected by this migration */
	private String fileEnding;

	/** Constructor */
	protected DefaultTextFilterMigrationBase(
			String connectorType,
			String fileEnding) {
		// The connector type is also used to name the connector in the missing-options error.
		super(connectorType);
		this.fileEnding = fileEnding;
	}

	/** Returns a new text filter depending on the input text filter */
	protected abstract String getNewTextFilter(String textFilter);

	/** Specifies whether a the text filter shall be replaced by something else */
	protected abstract boolean textFilterShallBeReplaced(String textFilter);

	@Override
	public void migrate(
			Document document,
			Element connectorElement)
			throws MigrationException {
		Element optionsElement = getOptionsElement(connectorElement, getConnectorType());
		// getOptionsElement throws instead of returning null, so only the file ending check can
		// skip a connector here.
		if (optionsElement == null || !includesSourceFiles(optionsElement, fileEnding)) {
			return;
		}

		Element entryElement = getEntryElement(optionsElement, "Text filter");
		// The filter value may be null when the entry has no string child; subclasses receive it
		// unchanged.
		if (entryElement != null && textFilterShallBeReplaced(getEntryValue(entryElement))) {
			setEntryValue(entryElement, getNewTextFilter(getEntryValue(entryElement)));
		}

	}
}

package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.connector.ConnectorMigrationBase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Migration to update partition mapping. */
public class ProjectVersion19PartitionMappingMigration extends ConnectorMigrationBase {
	
	/** Default partition mapping pattern. */
	public final static String DEFAULT_PARTITION_MAPPING = "\\.(sci)$|^coverage/(.*)\\.scov$";
	/** Previous partition mapping pattern that gets replaced. */
	private final static String PREVIOUS_PARTITION_MAPPING = "^coverage/(.*).scov";

	public ProjectVersion19PartitionMappingMigration() {
		super("Git");
	}

	@Override
	public void migrate(Document document, Element connectorElement) throws MigrationException {
		// Connectors without an options element are skipped.
		Element optionsElement = getOptionsElement(connectorElement, getConnectorType());
		if (optionsElement == null) {
			return;
		}

		// The partition mapping is only upgraded for connectors that include ABAP source files.
		if (!includesSourceFiles(optionsElement, ".abap")) {
			// No ABAP source files are included. Hence, we do not upgrade the partition mapping.
			return;
		}

		Element partitionPatternElement = getEntryElement(optionsElement, "Partition Pattern");

		// Only an exact match of the previous pattern is replaced; user-customized patterns are
		// kept as they are.
		if (partitionPatternElement != null && PREVIOUS_PARTITION_MAPPING.equals(getEntryValue(partitionPatternElement))) {
			setEntryValue(partitionPatternElement, DEFAULT_PARTITION_MAPPING);
		}
	}

}

package com.melnevo.index.migration.threshold;

import com.melnevo.core.migration.IXmlFileVersion;
import com.melnevo.core.migration.MigrationException;

/**
 * Enum containing the version id for the XML format version. 
 * 
 */ 
public enum EMigrateV23VersionEnum
		implements
		IXmlFileVersion<MigrateV23MetricThresholdConfiguration> {

	/**
	 * The only constant, so the threshold clone classes have exactly one format version.
	 */
	VERSION_1_0_0;

	/**
	 * Always throws, so no XML text is ever converted through this version.
	 */
	@Override
	public String migrate(String xml) throws MigrationException {
		throw new MigrationException(
				"This is not meant for actual XML migration!");
	}

}

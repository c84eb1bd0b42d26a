package com.melnevo.index.migration.profile_v3_clone;

import com.melnevo.core.migration.IXmlFileVersion;
import com.melnevo.core.migration.MigrationException;

/**
 * Enum containing the version id for the XML format version. 
 * 
 */
public enum EMigrateV3VersionEnum
		implements
		IXmlFileVersion<MigrateV3AnalysisProfile> {

	/**
	 * The only constant, so this enum names exactly one format version for the profile clone
	 * classes.
	 */
	ANALYSIS_PROFILE_VERSION_3;

	/**
	 * Always throws; this version is used as an identifier and never converts XML text.
	 */
	@Override
	public String migrate(String xml) throws MigrationException {
		throw new MigrationException(
				"This is not meant for actual XML migration!");
	}
}

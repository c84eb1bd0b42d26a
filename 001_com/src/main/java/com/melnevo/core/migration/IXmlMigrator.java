package com.melnevo.core.migration;

/** Migrates an XML document given as text. */
public interface IXmlMigrator {

	/** Returns the migrated XML. */
	String migrate(String xml) throws MigrationException;
}

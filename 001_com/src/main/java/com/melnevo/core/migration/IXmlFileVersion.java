package com.melnevo.core.migration;

/**
 * A version of an XML file format. Implemented by enums whose constants are the versions in the order
 * they were introduced; each constant migrates the XML of its predecessor to itself.
 *
 * @param <T>
 *            the type of the object stored in the XML
 */
public interface IXmlFileVersion<T> {

	/** Migrates XML of the previous version to this version. */
	String migrate(String xml) throws MigrationException;
}

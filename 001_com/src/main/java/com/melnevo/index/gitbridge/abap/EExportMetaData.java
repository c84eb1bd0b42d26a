package com.melnevo.index.gitbridge.abap;

/** Tags in {@value AbapGitImporterUtils#EXPORT_META_DATA_XML_FILE}. */
public enum EExportMetaData {

	/** Contains meta information about the export. */
	item,

	/** The system identifier of the ABAP system the export was done from. */
	SYSID,

	/** Whether the export is complete and therefore is a reset. */
	IS_FULL_EXPORT,

	/** Marks until to which date the export ran. */
	TO_DATE,

	/** Marks until to which time the export ran. */
	TO_TIME,

	/** Specifies which timezone was used by the system the export ran to find the current time. */
	TIMEZONE,

	/** Marks at which date the export finished. */
	FINISHED_DATE,

	/** Marks at which time the export finished. */
	FINISHED_TIME,

	/** Whether or not paths of all ABAP objects were exported and therefore overwrite existing ABAP objects. */
	INCLUDE_ALL_PATHS,
}

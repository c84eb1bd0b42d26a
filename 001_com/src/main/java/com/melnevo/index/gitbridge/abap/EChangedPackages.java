package com.melnevo.index.gitbridge.abap;

/** Tags in {@value AbapGitImporterUtils#CHANGED_PACKAGE_PATHS_XML_FILE}. */
public enum EChangedPackages {

	/** A package that has changed. */
	item,

	/** Name of the dev class/package */
	DEVCLASS,

	/** The old path of the package */
	FROM_PATH,

	/** The new path of the package */
	TO_PATH,
}

package com.melnevo.index.report.findbugs;

/**
 * Enum representing all attribute names of the node names we are interested in
 * for findbugs xml.
 */
public enum EBugCollectionAttributes {

	/** The type of the finding <BugInstance type="..."> */
	type,

	/** The category abbreviation <BugCategory category="..."> */
	abbrev,

	/** The category <Category category="..."> */
	category,

	/** The class name <Class classname="..."> */
	classname,

	/** The role of a location <ClassMethodField role="..."> */
	role,

	/** The source path <ClassMethodField sourcepath="..."> */
	sourcepath,

	/** The starting line number <SourceLine start="..."> */
	start,

	/** The end line number <SourceLine end="..."> */
	end,

	/** The name of a method or field <ClassMethodField name="..."> */
	name
}

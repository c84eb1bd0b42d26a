package com.melnevo.index.report.findbugs;

/**
 * Enum representing all node names we are interested in for findbugs xml.
 */
public enum EBugCollectionElements {

	/** The findbugs report root node <BugCollection> */
	BugCollection,

	/** The project node <Project> */
	Project,

	/** The source directories <SrcDir> */
	SrcDir,

	/** The root node for a single finding <BugInstance> */
	BugInstance,

	/** Class description <Class> */
	Class,

	/** Method description <Method> */
	Method,

	/** Field description <Field> */
	Field,

	/** Line numbers <SourceLine> */
	SourceLine;
}

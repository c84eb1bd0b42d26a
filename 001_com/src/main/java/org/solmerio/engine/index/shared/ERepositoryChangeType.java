package org.solmerio.engine.index.shared;

/** The kind of change a commit makes to a file. */
public enum ERepositoryChangeType {

	/** The file was added. */
	ADD,

	/** The content of the file was changed. */
	EDIT,

	/** The file was deleted. */
	DELETE,

	/** The file was added as a copy or move of another file (its origin). */
	ORIGIN_CHANGE,

	/** Results of an external analysis were uploaded for the file. */
	EXTERNAL_ANALYSIS_UPLOAD
}

package com.melnevo.index.audit.analysis.xclones;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A clone of an {@link ExternalXCloneClass}: a file, by its stable name, and the clone's lines in it. */
public class ExternalXClone implements Serializable {

	/** Stored with Java serialization in the external clone index, together with its clone class. */
	private static final long serialVersionUID = 1L;

	/** The uniform path of the file, or the external file's path. */
	@JsonProperty("path")
	private final String path;

	/** The first line of the clone (1-based, inclusive). */
	@JsonProperty("startLine")
	private final int startLine;

	/** The last line of the clone (1-based, inclusive). */
	@JsonProperty("endLine")
	private final int endLine;

	/** Constructor. */
	public ExternalXClone(String path, int startLine, int endLine) {
		this.path = path;
		this.startLine = startLine;
		this.endLine = endLine;
	}
}

package com.melnevo.index.parse_log;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Comparator;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A single warning produced by parsing source code.
 * 
 * Those are collected during a scan and stored in an index so they can be
 * queried and browsed later.
 * 
 */
@ExportToTypeScript
public class ParseLogEntry implements Serializable, Comparable<ParseLogEntry> {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/**
	 * The log entries are ordered first by commit, then by uniform path and
	 * then line number.
	 */
	private static final Comparator<ParseLogEntry> PARSE_LOG_COMPARATOR = Comparator
			.comparing(ParseLogEntry::getCommit).thenComparing(ParseLogEntry::getUniformPath)
			.thenComparing(ParseLogEntry::getLineNumber);

	/** The origin. */
	@JsonProperty("origin")
	private final EParseLogOrigin origin;

	/** The message to display. */
	@JsonProperty("message")
	private final String message;

	/** The location in the file system / repository. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The commit. */
	@JsonProperty("commit")
	private final CommitDescriptor commit;

	/**
	 * The 1-based line number in the original file where the warning was found.
	 */
	@JsonProperty("lineNumber")
	private final int lineNumber;

	/** Constructor. */
	public ParseLogEntry(EParseLogOrigin origin, String message, String uniformPath, CommitDescriptor commit,
			int lineNumber) {
		this.origin = origin;
		this.message = message;
		this.uniformPath = uniformPath;
		this.commit = commit;
		// The commit and uniform path must not be null, because the comparator and
		// ParseLogIndex.makeKey both dereference them. The line number must be 1-based.
		this.lineNumber = lineNumber;
	}

	/** The message to display. */
	public String getMessage() {
		return message;
	}

	/** The uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** The commit. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** 1-indexed line numbers of token element in original file. */
	public int getLineNumber() {
		return lineNumber;
	}

	/** Allows comparison for sorting. */
	@Override
	public int compareTo(ParseLogEntry entry) {
		// Origin and message are not compared, so two entries at the same commit, path and line
		// compare as equal even if their messages differ.
		return PARSE_LOG_COMPARATOR.compare(this, entry);
	}
}

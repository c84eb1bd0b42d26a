package org.solmerio.engine.service.shared;

/** MIME types of the payloads services return. */
public enum EMimeType {

	/** Comma-separated values. */
	CSV("text/csv"),

	/** HTML pages. */
	HTML("text/html");

	/** The MIME type string. */
	private final String type;

	private EMimeType(String type) {
		this.type = type;
	}

	/** @see #type */
	public String getType() {
		// The string as sent in HTTP headers, e.g. "text/csv" for CSV.
		return type;
	}
}

package org.solmerio.engine.service.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.service.shared.EMimeType;

/** The result of a service that returns a raw payload (e.g. a file download) instead of an object. */
public class HttpResult {

	/** Name of the header that makes the browser download the payload. */
	public static final String CONTENT_DISPOSITION_HEADER = "Content-Disposition";

	/** The MIME type of the payload. */
	private final EMimeType mimeType;

	/** The payload. */
	private final String content;

	/** Additional response headers. */
	private final Map<String, String> headers;

	/** Constructor. */
	public HttpResult(EMimeType mimeType, String content, Map<String, String> headers) {
		this.mimeType = mimeType;
		this.content = content;
		// Copied so later changes to the caller's map do not reach the response. Null headers
		// throw NullPointerException.
		this.headers = new LinkedHashMap<>(headers);
	}

	/** Returns the header that offers the payload as a download of a file with the given name and extension. */
	public static Map<String, String> getFileDownloadHeader(String fileName, String extension) {
		String fullName = fileName;
		// The match is case-sensitive. For example, "report" with "csv" gives "report.csv",
		// "report.csv" stays as it is, but "report.CSV" becomes "report.CSV.csv".
		if (!fullName.endsWith("." + extension)) {
			fullName += "." + extension;
		}
		// Quotes are removed after the extension is added, so the quoted filename value cannot end
		// early.
		return Collections.singletonMap(CONTENT_DISPOSITION_HEADER,
				"attachment; filename=\"" + fullName.replace("\"", "") + "\"");
	}

	/** @see #mimeType */
	public EMimeType getMimeType() {
		return mimeType;
	}

	/** @see #content */
	public String getContent() {
		return content;
	}

	/** @see #headers */
	public Map<String, String> getHeaders() {
		// Read-only view, so callers cannot add headers after construction.
		return Collections.unmodifiableMap(headers);
	}
}

package org.solmerio.engine.service.api.util;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/** Helpers for building JAX-RS responses. */
public class ResponseUtils {

	/** Returns a response that offers the content as a download of a file with the given name. */
	public static Response getFileDownloadResponse(String content, MediaType mediaType, String fileName) {
		// Double quotes are dropped so the name cannot end the quoted filename early. A null file
		// name throws NullPointerException.
		return Response.ok(content, mediaType)
				.header("Content-Disposition", "attachment; filename=\"" + fileName.replace("\"", "") + "\"").build();
	}
}

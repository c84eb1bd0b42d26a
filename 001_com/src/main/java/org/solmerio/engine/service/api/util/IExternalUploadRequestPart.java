package org.solmerio.engine.service.api.util;

/**
 * Marks the types that make up the body of an external upload request (e.g. the findings or
 * metrics of one file), so that upload services can read them as JSON.
 */
public interface IExternalUploadRequestPart {
	// marker interface
}

package org.solmerio.lib.commons.resources;

/**
 * Thrown if a {@link Resource} cannot be found or read.
 */
public class ResourceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ResourceException(String message) {
		super(message);
	}

	/** Constructor. */
	public ResourceException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Creates an exception for a resource that could not be loaded. */
	public static ResourceException newLoadFailed(Resource resource, Throwable cause) {
		// Keeps the cause; being unchecked, callers of Resource need not declare it.
		return new ResourceException("Could not load resource " + resource.getAbsolutePath(), cause);
	}
}

package org.solmerio.engine.service.shared.client;

/**
 * Exception thrown if a call to a remote service (another server or an external platform)
 * fails. If the remote answered with an unexpected HTTP status, the status code and the body of
 * the answer are kept.
 */
public class ServiceCallException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Status code used if no HTTP status is known for the failure. */
	public static final int NO_STATUS_CODE = -1;

	/** The HTTP status code of the failed call or {@link #NO_STATUS_CODE}. */
	private final int statusCode;

	/** The body returned by the failed call (may be empty). */
	private final String requestBody;

	/** Constructor. */
	public ServiceCallException(String message) {
		// NO_STATUS_CODE marks failures that have no HTTP answer.
		this(message, NO_STATUS_CODE, "", null);
	}

	/** Constructor. */
	public ServiceCallException(String message, Throwable cause) {
		this(message, NO_STATUS_CODE, "", cause);
	}

	/** Constructor. */
	public ServiceCallException(Throwable cause) {
		// The message is taken from the cause and is null if the cause has none.
		this(cause.getMessage(), NO_STATUS_CODE, "", cause);
	}

	/** Constructor for a call the remote answered with the given status and body. */
	public ServiceCallException(String message, int statusCode, String requestBody) {
		// HttpRequest passes the status and the body of the error answer here.
		this(message, statusCode, requestBody, null);
	}

	private ServiceCallException(String message, int statusCode, String requestBody, Throwable cause) {
		super(message, cause);
		this.statusCode = statusCode;
		// Null becomes empty, so getRequestBody never returns null.
		if (requestBody == null) {
			requestBody = "";
		}
		this.requestBody = requestBody;
	}

	/** @see #statusCode */
	public int getStatusCode() {
		return statusCode;
	}

	/** @see #requestBody */
	public String getRequestBody() {
		return requestBody;
	}
}

package org.solmerio.engine.service.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The query parameters of an HTTP request (a parameter may be given several times). */
public class HttpQuery {

	/** The values of each parameter. */
	private final Map<String, String[]> parameters;

	/** Constructor. */
	public HttpQuery(Map<String, String[]> parameters) {
		// The copy keeps the caller's key order but shares the value arrays. Changes to an array
		// stay visible here.
		this.parameters = new LinkedHashMap<>(parameters);
	}

	/** Returns the values of each parameter. */
	public Map<String, String[]> getParameters() {
		return Collections.unmodifiableMap(parameters);
	}

	/** Returns whether the parameter is given. */
	public boolean hasParameter(String name) {
		String[] values = parameters.get(name);
		// A parameter mapped to an empty array counts as not given, so it cannot throw on index 0
		// below.
		return values != null && values.length > 0;
	}

	/** Returns the (first) value of the parameter or {@code null} if it is not given. */
	public String getStringParameter(String name) {
		return getStringParameter(name, null);
	}

	/** Returns the (first) value of the parameter or the default value if it is not given. */
	public String getStringParameter(String name, String defaultValue) {
		if (!hasParameter(name)) {
			return defaultValue;
		}
		// Only the first value is used; repeated values of the same parameter are ignored.
		return parameters.get(name)[0];
	}

	/**
	 * Returns the parameter as boolean: true if it is "true" (ignoring case) or given without value
	 * (e.g. "?flag"), false if it is missing or has another value.
	 */
	public boolean getBooleanParameter(String name) {
		if (!hasParameter(name)) {
			return false;
		}
		String value = parameters.get(name)[0];
		// A null or empty value, as in "?flag" or "?flag=", gives true. "yes" or "1" give false.
		return value == null || value.isEmpty() || Boolean.parseBoolean(value);
	}
}

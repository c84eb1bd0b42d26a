package org.solmerio.engine.index.configuration.model;

/** How a REST client authenticates against a server. */
public enum ERestClientAuthenticationMode {

	/** Basic authentication sent with each request. */
	BASIC("basic"),

	/** Basic authentication sent only after the server asked for it. */
	BASIC_FALLBACK("basic-fallback");

	/** The ID used in configurations. */
	private final String id;

	/** Constructor. */
	ERestClientAuthenticationMode(String id) {
		this.id = id;
	}

	/** Returns the mode with the given ID or name; {@link #BASIC} for {@code null} or empty. */
	public static ERestClientAuthenticationMode fromId(String id) {
		if (id == null || id.isEmpty()) {
			return BASIC;
		}
		for (ERestClientAuthenticationMode mode : values()) {
			// Accepts the ID or the constant name in any case, e.g. "basic-fallback" or
			// "BASIC_FALLBACK".
			if (mode.id.equalsIgnoreCase(id) || mode.name().equalsIgnoreCase(id)) {
				return mode;
			}
		}
		// Only null or empty falls back to BASIC; any other unknown text fails.
		throw new IllegalArgumentException("Unknown authentication mode: " + id);
	}

	@Override
	public String toString() {
		// Returns the ID, so the string form parses back through fromId.
		return id;
	}
}

package org.solmerio.engine.index.repository;

import java.nio.charset.StandardCharsets;

/** Callback for store scans that collects the values as strings (stored as UTF-8 bytes). */
public class ResultStringListCallback extends ResultListCallback<String> {

	@Override
	protected String convert(byte[] value) {
		// Malformed byte sequences are replaced rather than failing, so this never throws.
		return new String(value, StandardCharsets.UTF_8);
	}
}

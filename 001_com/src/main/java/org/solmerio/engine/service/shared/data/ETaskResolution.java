package org.solmerio.engine.service.shared.data;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/** Values for the resolution of a task. */
@ExportToTypeScript
public enum ETaskResolution {

	/** Unresolved tasks */
	NONE,

	/** Resolution after correction */
	FIXED,

	/** Resolution when problem cannot be fixed */
	INFEASIBLE,

	/** Resolution when fixing the problem takes too much effort */
	TOO_MUCH_EFFORT;

	/** Human-readable name. */
	private final String readableName;

	/** Constructor */
	private ETaskResolution() {
		// Derived from the constant name, so renaming a constant changes its display text. For
		// example TOO_MUCH_EFFORT becomes "too much effort" and then "Too much effort".
		readableName = StringUtils.capitalize(name().replace('_', ' ').toLowerCase());
	}

	/** Human-readable name. */
	public String getReadableName() {
		return readableName;
	}

}

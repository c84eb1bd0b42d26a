package org.solmerio.lib.commons.graph;

import java.util.Locale;

/**
 * Output formats of Graphviz.
 */
public enum EGraphvizOutputFormat {

	/** PNG image. */
	PNG;

	/** Returns the format name as given to Graphviz' "-T" option. */
	public String getFormatName() {
		// Locale.ROOT keeps the name "png" regardless of the default locale's casing rules.
		return name().toLowerCase(Locale.ROOT);
	}
}

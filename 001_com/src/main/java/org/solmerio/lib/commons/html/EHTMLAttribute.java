package org.solmerio.lib.commons.html;

import java.util.Locale;

/**
 * HTML attributes.
 */
public enum EHTMLAttribute {

	/** Link target. */
	HREF,

	/** CSS class. */
	CLASS,

	/** Table border width. */
	BORDER;

	/** Returns the attribute name (lower case). */
	public String getName() {
		// Locale.ROOT keeps e.g. HREF as "href" under every default locale.
		return name().toLowerCase(Locale.ROOT);
	}
}

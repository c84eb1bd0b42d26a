package org.solmerio.lib.commons.color;

import java.awt.Color;
import java.util.Locale;

/**
 * Static helpers for colors.
 */
public final class ColorUtils {

	private ColorUtils() {
		// static helpers only
	}

	/** Returns the color as HTML hex string, e.g. "#FF0000" for red. */
	public static String toHtmlString(Color color) {
		// Locale.ROOT keeps the digits ASCII; alpha is dropped, e.g. (255,128,0) gives "#FF8000".
		return String.format(Locale.ROOT, "#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
	}
}

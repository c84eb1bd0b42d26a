/*
 * Fixed set of seven icon choices exported to TypeScript, including NONE.
 */
package com.melnevo.index.quality_report.slides;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public enum ECommentIcon {

	GREEN_CHECK,
	YELLOW_BAR,
	RED_X,
	GREEN_ARROW,
	GREY_ARROW,
	RED_ARROW,
	NONE;

}

package com.melnevo.index.audit.analysis.copyrightlicense;

import java.awt.Color;

/**
 * Enum with possible copyright license types.
 */
public enum ELicenseType {

	/**
	 * Declaration order is the criticality ranking used by comparison; reordering changes which
	 * license is reported.
	 */
	AGPL(Color.RED),

	GPL(Color.ORANGE),

	LGPL(Color.YELLOW),

	PHP(Color.BLUE),

	BSD(Color.GREEN),

	/**
	 * Indicates that the license type is not (yet) defined.
	 */
	UNDEFINED(Color.DARK_GRAY);

	/**
	 * Color that is used for rendering the components depending on the license
	 * type.
	 */
	private Color color;

	/**
	 * Constructor.
	 *
	 * @param color
	 *            color that is used for rendering the components depending on
	 *            the license type
	 */
	private ELicenseType(Color color) {
		this.color = color;
	}

	/**
	 * Gets the {@link #color} field.
	 *
	 * @return the field.
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * Returns the {@link ELicenseType} from a license comment.
	 */
	public static ELicenseType getLicenseType(String comment) {

		String commentLowerCase = comment.toLowerCase();

		// LGPL is tested before GPL because "lgpl" contains "gpl", and AGPL likewise, so order
		// matters.
		if (commentLowerCase.contains("gnu lesser general") || commentLowerCase.contains("lgpl")) {
			return LGPL;
		}

		if (commentLowerCase.contains("gnu affero general") || commentLowerCase.contains("agpl")) {
			return AGPL;
		}

		// The bare "gpl" check also matches text like "gplv3"; it is reached only after the LGPL
		// and AGPL checks fail.
		if (commentLowerCase.contains("gnu general public license") || commentLowerCase.contains("gnu public license")
				|| commentLowerCase.contains("gpl")) {
			return GPL;
		}

		if (commentLowerCase.contains("php license")) {
			return PHP;
		}

		if (commentLowerCase.contains("bsd license")) {
			return BSD;
		}

		return UNDEFINED;
	}
}

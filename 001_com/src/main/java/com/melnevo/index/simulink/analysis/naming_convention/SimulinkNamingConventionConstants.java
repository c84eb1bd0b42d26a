/*
 * Holds the display names and help texts of the naming convention settings. Each name is the label
 * of an @ConfigExposed field and also the key under which buildParameterMap stores that field's
 * value. Renaming a constant therefore changes the key the analysis receives.
 */
package com.melnevo.index.simulink.analysis.naming_convention;

/**
 * Names and descriptions of the parameters of the Simulink naming convention analysis
 */
/* package */ class SimulinkNamingConventionConstants {

	public static final String SUB_EXPRESSIONS_PARAMETER_NAME = "Sub Expressions";
	public static final String SUB_EXPRESSIONS_PARAMETER_DESCRIPTION =
			"Sub expressions that can be used in naming patterns. One sub expression per line:"
					+ " <expressionName>=<pattern> ."
					+ " Whitespace-only lines and lines starting with // are ignored."
					+ " Whitespace before/after <expressionName> and <pattern> is ignored."
					+ " Sub expressions can't use other sub expressions.";


	public static final String SIGNAL_NAME_PATTERN_PARAMETER_NAME = "Signal-Name Pattern";
	public static final String SIGNAL_NAME_PATTERN_PARAMETER_DESCRIPTION =
			"Pattern for Signal Names. Can use the configured sub expressions.";

	/**
	 * Root ports and standard ports get separate patterns, and the configuration defaults both to
	 * $AlphaNum+.
	 */
	public static final String STANDARD_PORT_NAME_PATTERN_PARAMETER_NAME = "Port-Name Pattern (standard)";
	public static final String STANDARD_PORT_NAME_PATTERN_PARAMETER_DESCRIPTION =
			"Pattern for Standard Port Names. Can use the configured sub expressions.";

	public static final String ROOT_PORT_NAME_PATTERN_PARAMETER_NAME = "Port-Name Pattern (Root Ports)";
	public static final String ROOT_PORT_NAME_PATTERN_PARAMETER_DESCRIPTION =
			"Pattern for Root Port Names. Can use the configured sub expressions.";

	public static final String IGNORED_BLOCK_TYPES_PARAMETER_NAME = "Ignored Block Types";
	public static final String IGNORED_BLOCK_TYPES_PARAMETER_DESCRIPTION =
			"Ignored Block Types. Separated by a comma.";

	/**
	 * Subsystem instances, library subsystems and global-library subsystems each have their own
	 * pattern, and all three default to $AlphaNum+ in the configuration.
	 */
	public static final String SUBSYSTEM_INSTANCE_PATTERN_PARAMETER_NAME = "Subsystem Instance Pattern";
	public static final String SUBSYSTEM_INSTANCE_PATTERN_PARAMETER_DESCRIPTION =
			"Pattern describing naming conventions for subsystem blocks.";

	public static final String LIBRARY_SUBSYSTEM_PATTERN_PARAMETER_NAME = "Library Subsystem Pattern";
	public static final String LIBRARY_SUBSYSTEM_PATTERN_PARAMETER_DESCRIPTION =
			"Pattern describing naming conventions for library subsystem blocks.";

	public static final String GLOBAL_LIBRARY_SUBSYSTEM_PATTERN_PARAMETER_NAME = "Global Library Subsystem Pattern";
	public static final String GLOBAL_LIBRARY_SUBSYSTEM_PATTERN_PARAMETER_DESCRIPTION =
			"Pattern describing naming conventions for global-library subsystem blocks.";

	/**
	 * The configuration's default for this setting is $AlphaNum+, not the empty pattern this text
	 * mentions.
	 */
	public static final String GLOBAL_LIBRARY_PATH_PATTERN_NAME = "Global Library Path Pattern";
	public static final String GLOBAL_LIBRARY_PATH_PATTERN_DESCRIPTION =
			"Pattern describing the path(s) containing global libraries. An empty pattern matches on no path.";

	/**
	 * The default sub expressions define only $AlphaNum. This check is enabled by default, but it
	 * has no $SYS to use until a line defining $SYS is added.
	 */
	public static final String ENABLE_REFERENCE_BLOCK_CHECK_NAME = "Enable checking of reference blocks";
	public static final String ENABLE_REFERENCE_BLOCK_CHECK_DESCRIPTION =
			"When enabled, names of reference blocks are checked.\n"
					+ "If a reference block references, e.g., \"libraryX/SYS_name\", the block's name must start "
					+ "with \"SYS_\".\n"
					+ "This check uses the \"$SYS\" subexpression to identify system identifiers and only works if "
					+ "a subexpression named \"$SYS\" is set.";

}

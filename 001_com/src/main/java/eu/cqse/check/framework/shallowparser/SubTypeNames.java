package eu.cqse.check.framework.shallowparser;

/**
 * Subtype names of statements used by the shallow parsers of several languages.
 */
public class SubTypeNames {

	/** Subtypes of conditional statements of if chains (whose condition decides a branch). */
	public static final String[] IF_CONDITION_SUB_TYPE_NAMES = { "if", "else if", "elseif", "elsif" };

	/** Subtypes of if chain statements that may be followed by an "else". */
	public static final String[] IF_CONDITION_CONDITIONAL_SUB_TYPE_NAMES = { "if", "else if" };

	/** Subtypes of loops with a condition. */
	public static final String[] LOOP_SUB_TYPE_NAMES = { "for", "foreach", "while", "do", "loop" };
}

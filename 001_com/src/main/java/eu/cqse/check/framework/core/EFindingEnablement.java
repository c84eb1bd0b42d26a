package eu.cqse.check.framework.core;

/**
 * The default enablement of the findings of a check.
 */
public enum EFindingEnablement {

	/** Findings are shown as red (critical) findings. */
	RED,

	/** Findings are shown as yellow findings. */
	YELLOW,

	/** The severity of findings is chosen by the check itself. */
	AUTO,

	/** The check is disabled. */
	OFF
}

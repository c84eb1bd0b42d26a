package org.solmerio.engine.commons.architecture;

/** Kinds of dependency policies between architecture components. */
public enum EPolicyType {

	/** Dependencies are allowed. */
	ALLOW,

	/** Dependencies are not allowed. */
	DENY,

	/** Only the explicitly listed (tolerated) dependencies are allowed. */
	TOLERATE_EXPLICIT
}

package eu.cqse.solmerio.engine.testgap.scope.structure.abap;

/**
 * Record tag and fields of the dump of the BW data transfer process table (RSBKDTP).
 */
public enum EBwDtpFields {

	/** The record tag. */
	RSBKDTP,

	/** The DTP id. */
	DTP,

	/** The object version (A = active). */
	OBJVERS,

	/** The source object. */
	SRC,

	/** The target object. */
	TGT
}

package eu.cqse.solmerio.engine.testgap.scope.structure.abap;

/**
 * Record tag and fields of the dump of the BW transformation table (RSTRAN).
 */
public enum EBwTransformationFields {

	/** The record tag. */
	RSTRAN,

	/** The transformation id. */
	TRANID,

	/** The object version (A = active). */
	OBJVERS,

	/** The type of the source object. */
	SOURCETYPE,

	/** The name of the source object. */
	SOURCENAME,

	/** The type of the target object. */
	TARGETTYPE,

	/** The name of the target object. */
	TARGETNAME,

	/** The id of the generated program. */
	TRANPROG
}

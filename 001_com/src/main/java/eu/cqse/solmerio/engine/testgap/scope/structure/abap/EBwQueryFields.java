package eu.cqse.solmerio.engine.testgap.scope.structure.abap;

/**
 * Record tag and fields of the dump of the BW query directory table (RSRREPDIR).
 */
public enum EBwQueryFields {

	/** The record tag. */
	RSRREPDIR,

	/** The unique id of the query component. */
	COMPUID,

	/** The object version (A = active). */
	OBJVERS,

	/** The id of the generated program. */
	GENUNIID,

	/** The technical name of the query. */
	COMPID,

	/** The info provider of the query. */
	INFOCUBE
}

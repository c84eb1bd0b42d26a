package org.solmerio.engine.abap.codeinspector;

/** Fields of the records of the Code Inspector results table of ABAP exports. */
public enum ECodeInspectorResultFields {

	/** A record. */
	item,

	/** The id of the inspection. */
	INSPECID,

	/** The version of the inspection. */
	INSPECVERS,

	/** The user of the inspection. */
	CIUSER,

	/** The type of the inspected object. */
	OBJTYPE,

	/** The name of the inspected object. */
	OBJNAME,

	/** The test that reported the result. */
	TEST,

	/** The message code. */
	CODE,

	/** The message kind. */
	KIND,

	/** The error count. */
	ERRCNT,

	/** The number of consecutive results. */
	CONSECCNT,

	/** The name of the sub object (e.g. include) of the result. */
	SOBJNAME,

	/** The type of the sub object. */
	SOBJTYPE,

	/** The line of the result. */
	LINE,

	/** The column of the result. */
	COL,

	/** The first message parameter. */
	PARAM1,

	/** The second message parameter. */
	PARAM2,

	/** The third message parameter. */
	PARAM3,

	/** The fourth message parameter. */
	PARAM4,

	/** The message text. */
	TEXT
}

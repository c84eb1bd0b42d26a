package com.melnevo.index.gitbridge.abap;

/** Tags in the output of the ABAP coverage collection. */
public enum EScovCollection {

	/** Contains meta information about a collection. */
	item,

	/** Date on which coverage was recorded, according to the SAP server. */
	LOCAL_DATE,

	/** Time at which coverage was recorded, according to the SAP server. */
	LOCAL_TIME,

}

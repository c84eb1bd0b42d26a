package org.solmerio.engine.abap;

/** Types of ABAP repository objects (as given in the object directory). */
public enum EAbapObjectType {

	/** Class. */
	CLAS,

	/** Interface. */
	INTF,

	/** Function group. */
	FUGR,

	/** Program (report or include). */
	PROG,

	/** Structure (dictionary). */
	STRU,

	/** Database table (dictionary). */
	TABL,

	/** Data element (dictionary). */
	DTEL,

	/** Domain (dictionary). */
	DOMA,

	/** Table type (dictionary). */
	TTYP,

	/** View (dictionary). */
	VIEW,

	/** Type group. */
	TYPE,

	/** Transformation (XSLT or simple transformation). */
	XSLT,

	/** Enhancement implementation. */
	ENHO,

	/** Package. */
	DEVC
}

package org.solmerio.engine.abap;

/** Fields of the records of the third-party object paths table of ABAP exports. */
public enum EThirdPartyObjectPathFields {

	/** A record. */
	item,

	/** The object type. */
	OBJTYPE,

	/** The object name. */
	OBJNAME,

	/** The path of the object. */
	PATH
}

package org.solmerio.engine.abap;

/** Fields of the records of the object meta data table of ABAP exports. */
public enum EObjectMetaDataFields {

	/** A record. */
	item,

	/** The path of the object in the export. */
	PATH,

	/** The object name. */
	OBJNAME,

	/** The object type. */
	OBJTYPE,

	/** The dictionary type of dictionary objects. */
	DDIC_OBJTYPE,

	/** Whether a function module can be called remotely. */
	IS_RFC_FUNCTION,

	/** The transport request of the last change. */
	TR_ID,

	/** The description of the transport request. */
	TR_TEXT,

	/** The date of the last change. */
	UDAT,

	/** The time of the last change. */
	UTIME,

	/** The user of the last change. */
	UNAM
}

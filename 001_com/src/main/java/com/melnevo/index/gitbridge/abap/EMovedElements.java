package com.melnevo.index.gitbridge.abap;

/** Tags in moved.xml. */
public enum EMovedElements {

	/** Contains meta information about an ABAP element which was moved. */
	item,

	/** The type of object. */
	OBJECT,

	/** The name of object. */
	OBJ_NAME,

	/** The destination package full name of the moved object. */
	TO_DEVCLASS,

	/** The new path of the moved object. */
	NEW_PACKAGE_PATH;

}

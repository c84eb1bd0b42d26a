package com.melnevo.index.gitbridge.abap;

/** Tags in deleted.xml. */
public enum EDeletedElements {

	/** Contains the ABAP elements which were deleted. */
	item,

	/**
	 * Record tag used in legacy exports instead of {@link #item}.
	 */
	ZCQSEEXPOBJ,

	/** The type of object. */
	OBJECT,

	/** The name of object. */
	OBJ_NAME,
}

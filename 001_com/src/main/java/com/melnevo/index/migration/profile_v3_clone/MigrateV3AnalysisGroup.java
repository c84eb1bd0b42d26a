package com.melnevo.index.migration.profile_v3_clone;

import java.io.Serializable;

/**
 * A named analysis group with configurable options.
 */
public class MigrateV3AnalysisGroup extends MigrateV3ConfigurableObjectBase
		implements Serializable {

	/** Serialization ID. **/
	private static final long serialVersionUID = 1L;

	/** The name of the analysis group. */
	@SuppressWarnings("unused")
	private String name;

}

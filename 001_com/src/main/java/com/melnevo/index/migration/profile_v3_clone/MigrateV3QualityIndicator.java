package com.melnevo.index.migration.profile_v3_clone;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Container which collects analysis groups.
 */
public class MigrateV3QualityIndicator extends MigrateV3ConfigurableObjectBase
		implements Serializable {

	/** Serialization ID. **/
	private static final long serialVersionUID = 1L;

	/** The name of the quality indicator. */
	@SuppressWarnings("unused")
	private String name;

	/**
	 * List of analysis groups assigned to this quality indicator.
	 */
	@SuppressWarnings("unused")
	private final List<MigrateV3AnalysisGroup> groups = new ArrayList<MigrateV3AnalysisGroup>();

}

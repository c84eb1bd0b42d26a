package com.melnevo.index.migration.profile_v3_clone;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for all settings that are configurable via key-value store.
 */
abstract public class MigrateV3ConfigurableObjectBase implements Serializable {

	/** Serialization ID. **/
	private static final long serialVersionUID = 1L;

	/**
	 * The options specific to the analysis component.
	 */
	@SuppressWarnings("unused")
	private final Map<String, String> options = new HashMap<String, String>();

}

package com.melnevo.index.migration.threshold;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for all settings that are configurable via key-value store.
 */
public abstract class MigrateV23ConfigurableObjectBase
		implements
			Serializable {

	/** Serialization ID. **/
	private static final long serialVersionUID = 1L;

	/** The options which can be configured by a key-value pair. */
	@SuppressWarnings("unused")
	private final Map<String, String> options = new HashMap<String, String>();

}

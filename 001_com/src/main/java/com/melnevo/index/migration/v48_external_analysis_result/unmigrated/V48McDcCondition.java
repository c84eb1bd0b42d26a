package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;

/**
 * One condition of a decision with whether its MC/DC criterion was fulfilled.
 */
public class V48McDcCondition implements Serializable {
	/**
	 * Must match the stored UID, or stored conditions fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/** Whether the condition was shown to independently affect the decision. */
	private boolean fulfilled;

	/** Description of the condition. */
	private String description;
}

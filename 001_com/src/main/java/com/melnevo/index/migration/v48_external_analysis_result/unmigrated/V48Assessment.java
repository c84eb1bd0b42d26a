package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;

/**
 * Multi-point assessment of an artifact.
 */
public class V48Assessment implements Serializable {

	/**
	 * Holds one count per traffic light color, indexed by the color's ordinal, so reordering that
	 * enum breaks stored data.
	 */
	private static final long serialVersionUID = 1L;

	/** Index {@link ETrafficLightColor#ordinal()}*/
	private int[] mapping;
}

package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;
import java.util.Set;

/**
 * One element of a finding's statement path.
 */
public class V48StatementPathElement implements Serializable {
	/**
	 * Must match the stored UID, or stored statement paths fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/** Indexes of the path elements preceding this one. */
	private Set<Integer> predecessorPathElements;

	/** Location of the statement. */
	private V48ElementLocation location;

	/** Description of this step of the path. */
	private String description;
}

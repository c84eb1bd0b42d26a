package com.melnevo.core.tfs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The list wrapper of the Azure DevOps REST API:
 * {@code {"count": 2, "value": [...]}}.
 */
public class ValueList<T> {

	/** The values. */
	@JsonProperty("value")
	private List<T> values = new ArrayList<>();

	/** @see #values */
	public List<T> getValues() {
		// Jackson sets this field to null when the JSON holds "value": null, so a null here is
		// answered with an empty list instead.
		if (values == null) {
			return new ArrayList<>();
		}
		return values;
	}
}

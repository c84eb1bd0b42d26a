package com.melnevo.core.authenticate.bitbucket.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of a paged Bitbucket Server REST resource:
 * {@code {"values": [...], "isLastPage": false, "nextPageStart": 25}}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class BitbucketPagination<S> {

	/** The values of the page. */
	@JsonProperty("values")
	private List<S> values = new ArrayList<>();

	/** Whether this is the last page. */
	@JsonProperty("isLastPage")
	private boolean isLastPage = true;

	/** Start index of the next page. */
	@JsonProperty("nextPageStart")
	private Integer nextPageStart;

	/** @see #values */
	public List<S> getValues() {
		// A JSON null for values yields a new empty list on each call.
		if (values == null) {
			return new ArrayList<>();
		}
		return values;
	}

	/** @see #values */
	public void setValues(List<S> values) {
		this.values = values;
	}

	/** Returns whether there is a further page. */
	public boolean hasNextPage() {
		// Both conditions are needed. Since isLastPage defaults to true, a page lacking that field
		// counts as the last one.
		return !isLastPage && nextPageStart != null;
	}

	/** Returns the start index of the next page (see {@link #hasNextPage()}). */
	public int getNextPageStart() {
		// Without nextPageStart, this falls back to the number of values, e.g. 25 for 25 values.
		// That fits only a page that started at index 0.
		if (nextPageStart == null) {
			return getValues().size();
		}
		return nextPageStart;
	}
}

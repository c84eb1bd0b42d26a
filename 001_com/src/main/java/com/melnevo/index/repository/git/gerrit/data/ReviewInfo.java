package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Contains information about a review.
 */
public class ReviewInfo {

	/** The map [score: author] of the labels/reviews*/
	@JsonProperty("labels")
	public Map<String, String> labels;

}

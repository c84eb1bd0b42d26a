package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Contains details about a label attached to a change. Only one of the labels should be set.
 */
public class LabelInfo {

	/** The value of the label (only if the label is approved/rejected) */
	@JsonProperty("value")
	public String value;

	/** The user who voted on the label/review provided in {@link #value} */
	@JsonProperty("disliked")
	public AccountInfo disliked;

	/** The user who voted on the label/review provided in {@link #value} */
	@JsonProperty("recommended")
	public AccountInfo recommended;

}

/*
 * Plain data holder that Jackson fills from rule JSON by property name. Id, message, description
 * and category are not marked nullable, while severity, language and type may be null.
 */
package com.melnevo.index.configuration.tools;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

public class Rule {

	@JsonProperty("id")
	public String id;

	@JsonProperty("message")
	public String message;

	@JsonProperty("description")
	public String description;

	@JsonProperty("category")
	public String category;

	@JsonProperty("severity")
	@Nullable
	public String severity;

	@JsonProperty("language")
	@Nullable
	public String language;

	@JsonProperty("type")
	@Nullable
	public String type;

}

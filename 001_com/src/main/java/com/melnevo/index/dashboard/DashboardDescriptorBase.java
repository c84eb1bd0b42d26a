package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The base for all default dashboard representations. */
@ExportToTypeScript
public abstract class DashboardDescriptorBase implements Serializable {

	/** The version used for serialization. */
	private static final long serialVersionUID = 1;

	/**
	 * The separator used between the name of the owner and the name of a
	 * dashboard in a qualified dashboard name.
	 */
	public static final String QUALIFIED_NAME_SEPARATOR = "/";

	/**
	 * The name of this dashboard. May initially be <code>null</code> on the
	 * client side, until the name is entered/changed by the user.
	 */
	@Nullable
	@JsonProperty("name")
	public String name;

	/** The name of the owner of this dashboard. */
	@JsonProperty("owner")
	public String owner;

	/** The serialized dashboard descriptor in JSON format. */
	@JsonProperty(value = "descriptorJSON")
	public String descriptorJSON;

	/** Returns the qualified name of this dashboard. */
	public String getQualifiedName() {
		// The name is not checked for null here, so a dashboard without a name yields e.g.
		// "alice/null"; the owner part holds no separator check either.
		return owner + QUALIFIED_NAME_SEPARATOR + name;
	}
}

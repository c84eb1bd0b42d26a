/*
 * Compares two global contributions through the key/value maps returned by getValues, splitting
 * the outcome into keys found only locally, keys found only remotely, and shared keys whose values
 * differ. Jackson writes and reads these contributions with a "type" property holding the subtype
 * names listed in the annotation, which replaces the minimal-class id declared on the parent.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.index.admin.instance_comparison.comparison.GlobalComparisonResult;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;

import java.util.Map;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Base class for all global comparison contribution classes.
 * <p>
 * Contributions here mean functionality completely exists on the global level.
 * Examples would be Users/Groups, or Maintenance Worker Log Errors.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(value = {
		@JsonSubTypes.Type(value = MaintenanceLogErrorsComparisonContribution.class, name = "MaintenanceLogErrorsComparisonContribution"),
		@JsonSubTypes.Type(value = UserGroupComparisonContribution.class, name = "UserGroupComparisonContribution") })
@ExportToTypeScript
public abstract class GlobalComparisonContributionBase extends InstanceComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	// Jackson builds subclasses through this constructor chain, reading only the contributor name
	// here; subclasses add their own properties.
	@JsonCreator
	public GlobalComparisonContributionBase(
			@JsonProperty(CONTRIBUTOR_PROPERTY) String contributor) {
		super(contributor);
	}

	@Override
	public GlobalComparisonResult computeComparisonResult(
			InstanceComparisonContributionBase otherInput) {
		// This instance is the local side and otherInput the remote side; otherInput's type is not
		// checked, only its map is read.
		Map<String, String> localValues = getValues();
		Map<String, String> remoteValues = otherInput.getValues();

		// Example: local {Users: "a\nb", Groups: "g"} and remote {Users: "a", X: "1"} give
		// local-only [Groups -> NOT_FOUND remote], remote-only [X with NOT_FOUND local] and one
		// diff for Users with its line diff.
		return new GlobalComparisonResult(contributor,
				computeOnlyInOneInstance(localValues, remoteValues, true),
				computeOnlyInOneInstance(remoteValues, localValues, false),
				computeDiffs(localValues, remoteValues));
	}

	@Override
	public String toString() {
		return "Global comparison: " + contributor;
	}

}

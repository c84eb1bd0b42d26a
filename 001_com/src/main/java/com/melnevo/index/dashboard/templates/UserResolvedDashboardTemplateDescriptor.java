package com.melnevo.index.dashboard.templates;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * This is the dashboard template descriptor that gets returned when passing a template to the client.
 */
@ExportToTypeScript
public class UserResolvedDashboardTemplateDescriptor extends DashboardTemplateDescriptor {

	/** Version UID. */
	private static final long serialVersionUID = 1L;

	/** The resolved owner of the template */
	@JsonProperty("resolvedOwner")
	private final User resolvedOwner;

	/** Constructor. */
	public UserResolvedDashboardTemplateDescriptor(DashboardTemplateDescriptor descriptor,
			UserAliasLookup userAliasLookup) {

		// Copies the template fields one by one, so a field added to the base classes must also be
		// added here to reach the client.
		this.description = descriptor.description;
		this.name = descriptor.name;
		this.owner = descriptor.owner;
		this.descriptorJSON = descriptor.descriptorJSON;

		// The owner is copied on the line above first, so this lookup resolves the source
		// descriptor's owner.
		this.resolvedOwner = userAliasLookup.resolveUserAndSanitize(owner);
	}

	/**
	 * Resolves the users in the given template descriptors.
	 */
	public static List<DashboardTemplateDescriptor> resolveUsers(List<? extends DashboardTemplateDescriptor> descriptors,
																 UserAliasLookup userAliasLookup) {
		// Returns the list typed as the base class, one resolved view for each input descriptor,
		// in input order.
		return CollectionUtils.map(descriptors, descriptor ->
				new UserResolvedDashboardTemplateDescriptor(descriptor, userAliasLookup));
	}
}

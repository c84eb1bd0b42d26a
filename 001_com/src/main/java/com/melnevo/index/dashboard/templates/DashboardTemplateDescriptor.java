package com.melnevo.index.dashboard.templates;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.dashboard.DashboardDescriptorBase;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * This is the POJO that is stored in the index.
 */
@ExportToTypeScript
public class DashboardTemplateDescriptor extends DashboardDescriptorBase {

	/** Version UID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Description of the template.
	 */
	@JsonProperty("description")
	public String description;
}

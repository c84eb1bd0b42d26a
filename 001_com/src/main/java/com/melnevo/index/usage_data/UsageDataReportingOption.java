/*
 * Holds the user-editable settings for usage data reporting, read as a JSON option with one master
 * switch, six section toggles and a transmission schedule. The scheduled trigger reads the master
 * switch, while the collector reads each include flag to decide which report sections to gather.
 */
package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.ScheduleOption;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Option that controls whether and how often {@link UsageData} are transmitted, and which details are included.
 */
@OptionCategory(category = EOptionCategory.USAGE_DATA_REPORTING, orderingHint = 100)
@ExportToTypeScript
public class UsageDataReportingOption implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * Name under which this option is stored and looked up.
	 */
	public static final String OPTION_NAME = "usage-data-reporting";

	public static final String OPTION_DESCRIPTION = "Usage Data Reporting";

	/**
	 * Master switch, off by default; while false the trigger returns before any data is collected,
	 * whatever the include flags say.
	 */
	@JsonProperty("sendUsageInfo")
	@OptionFieldDescription(description = "Regularly transmit usage data to our developers to help us improve the product. This requires an outbound connection to https://telemetry.vendor.example/")
	public boolean sendUsageInfo = false;

	/**
	 * All section flags default to true, so enabling the master switch sends every section unless
	 * one is turned off.
	 */
	@JsonProperty("includeUsers")
	@OptionFieldDescription(description = "Include information about number of users.")
	public boolean includeUsers = true;

	@JsonProperty("includeProjects")
	@OptionFieldDescription(description = "Include information about project configurations, such as programming languages and repository connectors used.")
	public boolean includeProjects = true;

	@JsonProperty("includeFeatures")
	@OptionFieldDescription(description = "Include information about usage of specific features, such as architectures and issue metrics.")
	public boolean includeFeatures = true;

	@JsonProperty("includeSystem")
	@OptionFieldDescription(description = "Include information about the system, such as Java and OS versions.")
	public boolean includeSystem = true;

	@JsonProperty("includeUserAgents")
	@OptionFieldDescription(description = "Include information about the browsers and clients used to access Melnevo.")
	public boolean includeUserAgents = true;

	@JsonProperty("includeErrors")
	@OptionFieldDescription(description = "Include information about number of errors in the logs.")
	public boolean includeErrors = true;

	/**
	 * Schedule that fires the upload trigger class named in the annotation, midnight by default.
	 */
	@JsonProperty("transmissionSchedule")
	@OptionFieldDescription(description = "How often to transmit updates if the option above is enabled.")
	@ScheduleOption(triggerClass = UsageDataUploadTrigger.class)
	public String transmissionSchedule = "@midnight";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// No combination of values is rejected; every configuration returns null here.
		return null;
	}
}

package com.melnevo.index.monitoring;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.ScheduleOption;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;

/**
 * Options for data that is collected and transmitted for monitoring.
 */
@OptionCategory(category = EOptionCategory.USAGE_DATA_REPORTING, orderingHint = 200)
public class MonitoringReportingOption implements IOption {

	/** Version used for Java serialization. */
	private static final long serialVersionUID = 1L;

	/** See {@link IOption}. */
	public static final String OPTION_NAME = "monitoring-reporting";

	/** See {@link IOption}. */
	public static final String OPTION_DESCRIPTION = "Monitoring Data Reporting";

	/**
	 * How often to upload monitoring data. If left empty, no data is
	 * transmitted.
	 */
	@JsonProperty("transmissionSchedule")
	@OptionFieldDescription(description = "How often to transmit monitoring data. "
			+ "Leave empty to disable.")
	@ScheduleOption(triggerClass = MonitoringDataUploadTrigger.class)
	public String transmissionSchedule = "";

	/** See {@link IOption}. */
	@Override
	public String validate() {
		return null;
	}

}

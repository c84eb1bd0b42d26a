package com.melnevo.index.usage_data;

import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Triggers the transmission of {@link UsageData} to us if the corresponding option is enabled. */
public class UsageDataUploadTrigger extends OptionScheduledTriggerBase {
	/** The URL to which usage data is sent. */
	public static final String TARGET_URL = "https://telemetry.vendor.example/";

	/** System property naming another URL to send the data to (e.g. a receiver on this machine). */
	public static final String TARGET_URL_PROPERTY = "melnevo.usage-data.url";

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		UsageDataReportingOption option = getTriggeringOption(UsageDataReportingOption.class);
		SchemaAwareStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		// Checked on every run, so disabling the option or enabling shadow mode stops transmission
		// without changing the schedule.
		if (option == null || !option.sendUsageInfo
				|| ShadowModeOption.isShadowModeEnabled(globalStorageSystem)) {
			/*
			 * we don't care about the other options for this trigger. Usage information should never be extracted or
			 * transmitted in shadow mode.
			 */
			return;
		}

		// A fresh collector per run means the project list is read anew each time.
		String usageInfoJson = new UsageDataCollector(indexLayer, getLogger()).collect(option);
		InstanceInformationCollectionUtils.sendJsonData(usageInfoJson, "usage info",
				System.getProperty(TARGET_URL_PROPERTY, TARGET_URL));
	}
}

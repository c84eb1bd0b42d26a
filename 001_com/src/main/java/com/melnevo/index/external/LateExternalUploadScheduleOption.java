package com.melnevo.index.external;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.ScheduleOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Server option that allows configuring when to process late external uploads.
 */
@OptionCategory(category = EOptionCategory.LIMITS)
public class LateExternalUploadScheduleOption implements IOption {

	/** Default age of an upload before it is considered late. */
	private final static int DEFAULT_AGE_THRESHOLD = 60;

	/** serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The key by which this option is identified. */
	public static final String OPTION_NAME = "late.upload.schedule";

	/** The name of this option. */
	public static final String OPTION_DESCRIPTION = "Late External Upload Processing";

	/** Schedule when late upload algorithm is run. */
	@JsonProperty("uploadSchedule")
	@OptionFieldDescription(description = "Upload schedule defining when to process uploads for old timestamps causing "
			+ "potentially expensive rollback operations. Leave empty for 'normal' upload processing.")
	@ScheduleOption(triggerClass = DelayedExternalUploadIntegrationTrigger.class)
	public String uploadSchedule = "";

	/** Threshold to distinguish between 'normal' and 'late' uploads. */
	@JsonProperty("uploadAgeThreshold")
	@OptionFieldDescription(description = "Age threshold in minutes defining when an upload is considered 'late'")
	public int uploadAgeThreshold = DEFAULT_AGE_THRESHOLD;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// Any schedule string and any threshold are accepted here as they stand.
		return null;
	}

	/**
	 * Returns the configured upload schedule or null if the option is not available.
	 */
	public static String getUploadSchedule(ServerOptionIndex serverOptionIndex) throws StorageException {
		// The option is looked up by its registered name; a null result means it has not been set
		// up on this server.
		LateExternalUploadScheduleOption lateUploadOption = ServerOptionRegistry.getInstance().getServerOption(
				OPTION_NAME, LateExternalUploadScheduleOption.class, serverOptionIndex);

		if (lateUploadOption == null) {
			// Null here differs from the empty default, which stands for normal upload processing.
			return null;
		}
		return lateUploadOption.uploadSchedule;
	}

	/**
	 * Returns the previously configured {@link #uploadAgeThreshold} or {@link #DEFAULT_AGE_THRESHOLD} if no value is
	 * available.
	 */
	public static int getAgeThreshold(ServerOptionIndex serverOptionIndex) throws StorageException {
		LateExternalUploadScheduleOption lateUploadOption = ServerOptionRegistry.getInstance().getServerOption(
				OPTION_NAME, LateExternalUploadScheduleOption.class, serverOptionIndex);

		if (lateUploadOption == null) {
			// Without a stored option, uploads become late after 60 minutes.
			return DEFAULT_AGE_THRESHOLD;
		}
		return lateUploadOption.uploadAgeThreshold;
	}
}

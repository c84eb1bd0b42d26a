package com.melnevo.index.monitoring;

import com.melnevo.core.options.InstanceIdOption;
import com.melnevo.index.usage_data.InstanceInformationCollectionUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.run.worker.WorkerClusterStatus;
import org.solmerio.engine.index.run.worker.WorkerIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

import oshi.SystemInfo;

/**
 * Triggers the sending of data for self monitoring to {@link #TARGET_URL}.
 */
public class MonitoringDataUploadTrigger extends OptionScheduledTriggerBase {

	/** {@link Logger}. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The URL to send the data to. */
	public static final String TARGET_URL = "https://monitoring.example/";

	/** System property naming another URL to send the data to (e.g. a receiver on this machine). */
	public static final String TARGET_URL_PROPERTY = "melnevo.monitoring.url";

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		if (!EFeatureToggle.ENABLE_MONITORING_UPLOAD.isEnabled()) {
			LOGGER.warn(
					"Attempting to run monitoring upload although feature is diabled!");
			return;
		}

		// The triggering option may be null; in that case nothing is uploaded.
		MonitoringReportingOption option = getTriggeringOption(
				MonitoringReportingOption.class);

		// If Shadow-Mode is enabled, don't do the upload.
		SchemaAwareStorageSystem globalStorageSystem = indexLayer
				.openGlobalStorageSystem();
		// Upload happens only when an option exists and shadow mode is off; the feature toggle was
		// already checked above.
		if (option != null && !ShadowModeOption
				.isShadowModeEnabled(globalStorageSystem)) {
			String monitoringInfoJson = buildMonitoringInfoJson(indexLayer);
			InstanceInformationCollectionUtils.sendJsonData(monitoringInfoJson,
					"monitoring", System.getProperty(TARGET_URL_PROPERTY, TARGET_URL));
		}
	}

	/**
	 * Constructs the {@link MonitoringInfo} that will be sent to the server for
	 * monitoring.
	 */
	public static String buildMonitoringInfoJson(IndexLayer indexLayer)
			throws StorageException {
		ServerOptionIndex optionIndex = indexLayer
				.openGlobalIndex(ServerOptionIndex.class);
		String instanceId = InstanceIdOption.getId(optionIndex);
		MonitoringInfo monitoringInfo = new MonitoringInfo(instanceId);
		insertMonitoringMetrics(monitoringInfo, indexLayer);

		// The JSON is serialised with the placeholder checksum field and then handed to
		// insertCheckSum, so field order and the placeholder text in MonitoringInfo matter.
		return InstanceInformationCollectionUtils
				.insertCheckSum(JsonUtils.serializeToJSON(monitoringInfo));
	}

	/**
	 * Gathers needed metrics and enters them into the
	 * {@link MonitoringInfo#metrics} field.
	 */
	private static void insertMonitoringMetrics(MonitoringInfo info,
			IndexLayer indexLayer) throws StorageException {
		insertFreeRam(info);
		insertAvailableDiskSpace(info, indexLayer);
		insertJobDuration(info, indexLayer);
	}

	/**
	 * Gathers information about free ram (in megabytes).
	 */
	private static void insertFreeRam(MonitoringInfo info) {
		try {
			info.addMetric("ram.available-mb",
					new SystemInfo().getHardware().getMemory().getAvailable()
							/ (1024D * 1024D));
		} catch (Throwable t) {
			LOGGER.error(
					"Failed to collect available RAM information: " + t.getMessage(),
					t);
		}

	}

	/**
	 * Gathers information about the available disk space for several important
	 * paths and saves them under keys "disk.[keyname].*"
	 *
	 * In detail this collects data for:
	 * <ul>
	 * <li>Installation directory</li>
	 * <li>Storage directory</li>
	 * <li>Working directory (optional)</li>
	 * </ul>
	 */
	private static void insertAvailableDiskSpace(MonitoringInfo monitoringInfo,
			IndexLayer indexLayer) throws StorageException {
		PairList<String, Path> pathsToCheck = getPathsToCheck(indexLayer);
		pathsToCheck.forEach((name, path) -> {
			try {
				// A path is checked both as given and after resolving links; missing paths produce
				// no metric rather than an error.
				if (Files.exists(path) && Files.exists(path.toRealPath())) {
					monitoringInfo
							.addMetric("disk." + name + ".available-gb",
									Files.getFileStore(path.toRealPath())
											.getUsableSpace()
											/ (1024D * 1024D * 1024D));
				}
			} catch (IOException e) {
				LOGGER.error("Skipped data collectiong for path: " + path + ": "
						+ e.getMessage(), e);
			}
		});
	}

	/**
	 * Add the maximum duration that any job is currently running (in seconds).
	 */
	private static void insertJobDuration(MonitoringInfo info,
			IndexLayer indexLayer) throws StorageException {
		// Long.MAX_VALUE means no running job was seen. The difference to the current time is then
		// negative and is capped to 0 below.
		long startOfEarliestRunningJob = Long.MAX_VALUE;

		WorkerIndex workerIndex = indexLayer.openGlobalIndex(WorkerIndex.class);
		List<WorkerClusterStatus> listAll = workerIndex
				.getWorkerClusterStatusAccess().listAll();

		for (WorkerClusterStatus workerClusterStatus : listAll) {
			for (WorkerClusterStatus.WorkerThreadStatus threadStatus : workerClusterStatus
					.getThreadStatuses()) {
				startOfEarliestRunningJob = Math.min(
						startOfEarliestRunningJob,
						threadStatus.getStartTimestamp());
			}
		}

		// when there are no running jobs the value is 0; negative durations
		// are capped at 0 as well.
		double maxDuration = Math.max(0,
				System.currentTimeMillis() - startOfEarliestRunningJob)
				/ 1000D;

		info.addMetric("job.max-duration-seconds", maxDuration);
	}

	/**
	 * @return list of paths to check storage information for.
	 */
	public static PairList<String, Path> getPathsToCheck(IndexLayer indexLayer)
			throws StorageException {
		PairList<String, Path> pathsToCheck = new PairList<>();
		// "." is the process working directory, used as the installation location.
		pathsToCheck.add("installation", Paths.get("."));
		indexLayer.getStorageDirectory().ifPresent(
				directory -> pathsToCheck.add("storage", directory.toPath()));

		ServerOptionIndex serverOptionIndex = indexLayer
				.openGlobalIndex(ServerOptionIndex.class);
		// A null default means no "working" entry is added when the option is unset.
		String workingDirectory = MelnevoWorkingDirectoryOption
				.getWorkingDirectory(serverOptionIndex, null);
		if (workingDirectory != null) {
			pathsToCheck.add("working", Paths.get(workingDirectory));
		}
		return pathsToCheck;
	}
}

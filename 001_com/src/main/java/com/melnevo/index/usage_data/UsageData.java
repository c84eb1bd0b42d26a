package com.melnevo.index.usage_data;

import java.util.Map;

/**
 * The usage data of this instance that is sent to us. Which parts besides the ids and version are filled depends on
 * the {@link UsageDataReportingOption}.
 */
public class UsageData {

	/** The id of this instance. */
	private final String instanceId;

	/** The signature of the licence, or null without licence. */
	private final String licenseId;

	/** The server's version details. */
	private final String version;

	/** Check sum of the data, inserted after serialization. */
	private final String checkSum = InstanceInformationCollectionUtils.CHECK_SUM_PLACEHOLDER;

	/**
	 * These parts stay null until their setter is called, so which are filled depends on the
	 * caller.
	 */
	private UserCounts users;
	private UserCounts developers;
	private SystemInformation systemInformation;
	private Map<String, Integer> userAgentInformation;
	private ProjectConfigurationOverview projects;
	private FeatureUsageCounts features;
	private ErrorStatistics errors;

	/** Constructor */
	public UsageData(String instanceId, String licenseId, String version) {
		// The check sum field starts as the placeholder, which insertCheckSum replaces with the
		// hash after serialization.
		this.instanceId = instanceId;
		this.licenseId = licenseId;
		this.version = version;
	}

	/** Sets the counts of active users. */
	public void setUsers(UserCounts users) {
		this.users = users;
	}

	/** Sets the counts of active developers (commit authors). */
	public void setDevelopers(UserCounts developers) {
		this.developers = developers;
	}

	/** Sets the system information. */
	public void setSystemInformation(SystemInformation systemInformation) {
		this.systemInformation = systemInformation;
	}

	/** Sets the frequencies of the user agents. */
	public void setUserAgentInformation(Map<String, Integer> userAgentInformation) {
		// The map is kept, not copied; later changes to it show up here.
		this.userAgentInformation = userAgentInformation;
	}

	/** Sets the overview of the project configurations. */
	public void setProjects(ProjectConfigurationOverview projects) {
		this.projects = projects;
	}

	/** Sets the feature usage. */
	public void setFeatures(FeatureUsageCounts features) {
		this.features = features;
	}

	/** Sets the error statistics. */
	public void setErrors(ErrorStatistics errors) {
		this.errors = errors;
	}
}

package com.melnevo.index.usage_data;

/** The numbers of errors and warnings in the instance's logs. */
public class ErrorStatistics {

	/** Errors in the worker logs. */
	private final int workerLogErrors;

	/** Warnings in the worker logs. */
	private final int workerLogWarnings;

	/** Errors in the service logs. */
	private final int serviceLogErrors;

	/** Warnings in the service logs. */
	private final int serviceLogWarnings;

	/** Entries in the parse logs. */
	private final int parseLogWarnings;

	/** Constructor */
	public ErrorStatistics(int workerLogErrors, int workerLogWarnings, int serviceLogErrors, int serviceLogWarnings,
			int parseLogWarnings) {
		// All five parameters are ints, so arguments passed in the wrong order still compile;
		// values are stored as given.
		this.workerLogErrors = workerLogErrors;
		this.workerLogWarnings = workerLogWarnings;
		this.serviceLogErrors = serviceLogErrors;
		this.serviceLogWarnings = serviceLogWarnings;
		this.parseLogWarnings = parseLogWarnings;
	}
}

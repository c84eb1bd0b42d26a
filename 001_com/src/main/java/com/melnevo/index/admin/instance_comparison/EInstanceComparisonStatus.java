package com.melnevo.index.admin.instance_comparison;

/** Enum for the different comparison status */
public enum EInstanceComparisonStatus {
	/** Comparison is still in progress */
	IN_PROGRESS,
	/** Comparison has finished successfully */
	SUCCESS,
	/** Comparison has finished unsuccessfully */
	FAILURE
}

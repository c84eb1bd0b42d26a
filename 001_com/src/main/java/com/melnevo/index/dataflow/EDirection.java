package com.melnevo.index.dataflow;

/**
 * Direction of analysis. For forward analysis, results are computed at the way
 * to the exit node. For backwards analysis, results are computed at the way to
 * the entry node.
 */
public enum EDirection {

	/** Analysis performed in forward direction */
	FORWARD,

	/** Analysis performed in backward direction */
	BACKWARD;
}

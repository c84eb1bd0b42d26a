package com.melnevo.index.report.testexecution.mstest;

/** The available attributes within an MS Test {@code .trx} file */
enum ETrxAttribute {
	/**
	 * Constant names must match the XML attribute names exactly, since name() is used as the
	 * lookup key.
	 */
	name, testId, id, duration, outcome, className
}

package com.melnevo.index.report.parser;

import com.melnevo.index.testgap.MethodLocation;

import java.util.Optional;

import org.solmerio.lib.commons.collections.PairList;

/** Contract for usage data reports */
public interface IUsageDataProvider extends IReportParser {
	/** Extract the usage data. */
	PairList<MethodLocation, Long> extractUsageDataDelta(Optional<String> reportPath) throws ReportParserException;
}

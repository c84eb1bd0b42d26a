package org.solmerio.engine.sourcecode.coverage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ILineAdjuster;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/** Utility methods for test coverage data. */
public class TestCoverageUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Returns a copy of the line coverage whose lines are mapped with the adjuster; coverage of
	 * lines without counterpart is dropped. Logs how many lines were dropped, naming the job.
	 */
	public static LineCoverageInfo adjustCoverageInfo(LineCoverageInfo coverageInfo, ILineAdjuster adjuster,
			String jobInfo) {
		// Logging is on by default.
		return adjustCoverageInfo(coverageInfo, adjuster, jobInfo, true);
	}

	/**
	 * Returns a copy of the line coverage whose lines are mapped with the adjuster; coverage of
	 * lines without counterpart is dropped. If logging is enabled, the number of dropped lines is
	 * logged, naming the job.
	 */
	public static LineCoverageInfo adjustCoverageInfo(LineCoverageInfo coverageInfo, ILineAdjuster adjuster,
			String jobInfo, boolean logAdjustment) {
		// The result is a new info with the same timestamp and method accuracy; the input stays
		// unchanged.
		LineCoverageInfo adjusted = new LineCoverageInfo(coverageInfo.getTimestamp(), coverageInfo.isMethodAccurate());
		int droppedLines = 0;
		for (int line : coverageInfo.getAllCoverableLines()) {
			int adjustedLine = adjuster.adjustLine(line);
			// A negative adjusted line means the line has no counterpart.
			if (adjustedLine < 0) {
				droppedLines++;
			} else {
				// addLineCoverage merges, so when two old lines map to the same new line, that
				// line keeps the greater coverage.
				adjusted.addLineCoverage(adjustedLine, coverageInfo.getLineCoverage(line));
			}
		}
		logDropped(jobInfo, droppedLines, "lines", logAdjustment);
		return adjusted;
	}

	/**
	 * Maps the lines of the probes with the adjuster (changing the info in place); probes whose
	 * line has no counterpart are removed. Logs how many probes were removed, naming the job.
	 */
	public static void adjustProbeBasedCoverage(ProbeCoverageInfo coverageInfo, ILineAdjuster adjuster,
			String jobInfo) {
		adjustProbeBasedCoverage(coverageInfo, adjuster, jobInfo, true);
	}

	/**
	 * Maps the lines of the probes with the adjuster (changing the info in place); probes whose
	 * line has no counterpart are removed. If logging is enabled, the number of removed probes is
	 * logged, naming the job.
	 */
	public static void adjustProbeBasedCoverage(ProbeCoverageInfo coverageInfo, ILineAdjuster adjuster,
			String jobInfo, boolean logAdjustment) {
		int droppedProbes = 0;
		// Removing through the iterator avoids a ConcurrentModificationException. The list is the
		// info's live list, so the removals change the info.
		Iterator<CoverageProbeBase> probes = coverageInfo.getProbes().iterator();
		while (probes.hasNext()) {
			CoverageProbeBase probe = probes.next();
			int adjustedLine = adjuster.adjustLine(probe.getLine());
			if (adjustedLine < 0) {
				probes.remove();
				droppedProbes++;
			} else {
				probe.setLine(adjustedLine);
			}
		}
		logDropped(jobInfo, droppedProbes, "probes", logAdjustment);
	}

	/** Logs the number of dropped items of an adjustment. */
	private static void logDropped(String jobInfo, int dropped, String itemName, boolean logAdjustment) {
		// Nothing is logged when nothing was dropped, even if logging is enabled.
		if (logAdjustment && dropped > 0) {
			LOGGER.info(jobInfo + ": dropped coverage of " + dropped + " " + itemName
					+ " that have no counterpart in the current file");
		}
	}

	/**
	 * Aligns the line coverage with the statements of the file: coverage of lines that belong to
	 * no statement (e.g. comments or braces) is dropped, and all lines of a statement get the
	 * greatest coverage reported for any of them. For statements with nested statements (e.g. an
	 * if with its block) only the lines of its tokens before the first nested entity count, but for
	 * the opening brace of the block.
	 */
	public static void adjustCoverageToStatements(LineCoverageInfo coverageInfo, List<ShallowEntity> entities) {
		List<int[]> statementLineRanges = new ArrayList<>();
		collectStatementLineRanges(entities, statementLineRanges);

		// Results go into a separate map so that every range is read from the reported coverage,
		// not from coverage already spread by an overlapping range.
		Map<Integer, ELineCoverage> adjusted = new TreeMap<>();
		for (int[] range : statementLineRanges) {
			ELineCoverage statementCoverage = null;
			for (int line = range[0]; line <= range[1]; line++) {
				ELineCoverage coverage = coverageInfo.getLineCoverage(line);
				if (coverage != null) {
					statementCoverage = coverage.merge(statementCoverage);
				}
			}
			if (statementCoverage == null) {
				continue;
			}
			for (int line = range[0]; line <= range[1]; line++) {
				// A line inside several ranges keeps the greatest coverage of those ranges.
				adjusted.merge(line, statementCoverage, ELineCoverage::merge);
			}
		}
		// This first drops lines outside every covered statement and keeps the existing values of
		// the others. The merge then raises each line to its adjusted value, which is never lower
		// than the line's own.
		coverageInfo.setCoverableLines(adjusted.keySet());
		adjusted.forEach(coverageInfo::addLineCoverage);
	}

	/** Collects the line ranges (start and end line) of all statements below the entities. */
	private static void collectStatementLineRanges(List<ShallowEntity> entities, List<int[]> ranges) {
		for (ShallowEntity entity : entities) {
			List<ShallowEntity> children = entity.getChildren();
			if (entity.getType() == EShallowEntityType.STATEMENT) {
				int endLine = entity.getEndLine();
				if (!children.isEmpty()) {
					// LBRACE tokens are ignored, so an opening brace alone does not extend the
					// range. If every own start token is a brace, or there are none, the range is
					// just the start line.
					endLine = entity.ownStartTokens().stream().filter(token -> token.getType() != ETokenType.LBRACE)
						.mapToInt(token -> token.getLineNumber() + 1).max().orElse(entity.getStartLine());
				}
				ranges.add(new int[] { entity.getStartLine(), endLine });
			}
			// This recurses for every entity, not only statements, so statements nested in methods
			// or types are found too.
			collectStatementLineRanges(children, ranges);
		}
	}
}

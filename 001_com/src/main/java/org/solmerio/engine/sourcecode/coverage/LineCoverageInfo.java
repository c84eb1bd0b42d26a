package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The line coverage of one file: for each coverable line (1-based) whether it was covered. Lines
 * without an entry are not coverable (or no coverage is known for them).
 */
public class LineCoverageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The coverage of each line, sorted by line. */
	@JsonProperty("lineCoverage")
	private final TreeMap<Integer, ELineCoverage> lineCoverage = new TreeMap<>();

	/** The time the coverage was recorded or -1 if unknown. */
	@JsonProperty("timestamp")
	private long timestamp;

	/**
	 * Whether the coverage is only accurate on the level of methods (i.e. a method counts as
	 * covered as a whole, as for some testing tools), not on the level of lines.
	 */
	@JsonProperty("methodAccurate")
	private boolean methodAccurate;

	/** Constructor for coverage without known timestamp. */
	public LineCoverageInfo(boolean methodAccurate) {
		// -1 marks the timestamp as unknown.
		this(-1, methodAccurate);
	}

	/** Constructor. */
	@JsonCreator
	public LineCoverageInfo(@JsonProperty("timestamp") long timestamp,
			@JsonProperty("methodAccurate") boolean methodAccurate) {
		this.timestamp = timestamp;
		this.methodAccurate = methodAccurate;
	}

	/** Returns a copy of this info that is independent of it. */
	public LineCoverageInfo createStableCopy() {
		LineCoverageInfo copy = new LineCoverageInfo(timestamp, methodAccurate);
		// The copy gets its own map; the values are enum constants, so sharing them keeps the copy
		// independent.
		copy.lineCoverage.putAll(lineCoverage);
		return copy;
	}

	/**
	 * Adds coverage for a line. If the line already has coverage, it keeps the greater of both
	 * (e.g. a line reported as not covered and as covered by two tests is covered).
	 */
	public void addLineCoverage(int line, ELineCoverage coverage) {
		// Map.merge calls ELineCoverage.merge with the old and new value, so the order of reports
		// does not matter: NOT_COVERED then FULLY_COVERED, or the reverse, both give
		// FULLY_COVERED. A null coverage makes Map.merge throw a NullPointerException.
		lineCoverage.merge(line, coverage, ELineCoverage::merge);
	}

	/** Adds the same coverage for all given lines. */
	public void addLineCoverage(Collection<Integer> lines, ELineCoverage coverage) {
		for (int line : lines) {
			addLineCoverage(line, coverage);
		}
	}

	/** Merges all line coverage of the other info into this one. */
	public void addAll(LineCoverageInfo other) {
		for (Map.Entry<Integer, ELineCoverage> entry : other.lineCoverage.entrySet()) {
			addLineCoverage(entry.getKey(), entry.getValue());
		}
	}

	/** Returns the coverage of the line or {@code null} if the line is not coverable. */
	public ELineCoverage getLineCoverage(int line) {
		return lineCoverage.get(line);
	}

	/** Returns all lines that have coverage information (i.e. the coverable lines). */
	public Set<Integer> getAllCoverableLines() {
		// This returns a copy, so callers may change it or change this info while iterating over
		// it.
		return new TreeSet<>(lineCoverage.keySet());
	}

	/** Returns the number of coverable lines. */
	public int getCoverableLines() {
		// This counts lines in all three states, including NOT_COVERED.
		return lineCoverage.size();
	}

	/** Returns the number of covered lines; partially covered lines count as covered. */
	public double getCoveredLines() {
		// The int sum is widened to double, so toString prints, for example, "Covered 3.0 of 4
		// lines".
		return getFullyCoveredLines().size() + getPartiallyCoveredLines().size();
	}

	/** Returns the fully covered lines. */
	public Set<Integer> getFullyCoveredLines() {
		return getLines(ELineCoverage.FULLY_COVERED);
	}

	/** Returns the partially covered lines. */
	public Set<Integer> getPartiallyCoveredLines() {
		return getLines(ELineCoverage.PARTIALLY_COVERED);
	}

	/** Returns the coverable lines that are not covered. */
	public Set<Integer> getUncoveredLines() {
		return getLines(ELineCoverage.NOT_COVERED);
	}

	/** Returns the lines with the given coverage. */
	private Set<Integer> getLines(ELineCoverage coverage) {
		Set<Integer> lines = new TreeSet<>();
		lineCoverage.forEach((line, lineCoverageValue) -> {
			if (lineCoverageValue == coverage) {
				lines.add(line);
			}
		});
		return lines;
	}

	/**
	 * Sets the coverable lines: coverage of lines not in the set is dropped, and lines of the set
	 * without coverage become {@link ELineCoverage#NOT_COVERED}.
	 */
	public void setCoverableLines(Set<Integer> coverableLines) {
		// Removing through the key set view removes the map entries. Lines that are in both keep
		// their existing coverage.
		lineCoverage.keySet().retainAll(coverableLines);
		for (int line : coverableLines) {
			// putIfAbsent keeps existing coverage, so only lines that had no entry become
			// NOT_COVERED.
			lineCoverage.putIfAbsent(line, ELineCoverage.NOT_COVERED);
		}
	}

	/**
	 * Extends the coverage of statements that span several lines: coverage is often reported only
	 * for one line of such a statement, so all lines of a statement without coverage get the
	 * greatest coverage found on any of its lines.
	 */
	public void extendCoverageToStatements(Collection<ShallowEntity> statements) {
		for (ShallowEntity statement : statements) {
			int startLine = statement.getStartLine();
			int endLine = statement.getEndLine();
			// This stays null until some line of the statement has coverage; ELineCoverage.merge
			// treats null as no coverage.
			ELineCoverage statementCoverage = null;
			for (int line = startLine; line <= endLine; line++) {
				ELineCoverage coverage = lineCoverage.get(line);
				if (coverage != null) {
					statementCoverage = coverage.merge(statementCoverage);
				}
			}
			// A statement with no coverage on any line gets no entries, so its lines stay
			// non-coverable.
			if (statementCoverage == null) {
				continue;
			}
			for (int line = startLine; line <= endLine; line++) {
				lineCoverage.putIfAbsent(line, statementCoverage);
			}
		}
	}

	/** @see #timestamp */
	public long getTimestamp() {
		return timestamp;
	}

	/** @see #timestamp */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/** @see #methodAccurate */
	public boolean isMethodAccurate() {
		return methodAccurate;
	}

	/** @see #methodAccurate */
	public void setMethodAccurate(boolean methodAccurate) {
		this.methodAccurate = methodAccurate;
	}

	@Override
	public String toString() {
		return "Covered " + getCoveredLines() + " of " + getCoverableLines() + " lines";
	}
}

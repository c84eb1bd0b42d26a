package com.melnevo.index.tracking.algorithm;

import com.melnevo.index.tracking.FindingDeltaUtils;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;

/**
 * Defines criteria which a finding has to pass and can be combined in various ways for identifying the same finding
 * in a new version of the file.
 */
public enum EFindingIdentificationCriterion {

	/** The actual finding message. */
	MESSAGE('m') {
		@Override
		public Optional<String> calculateCriterion(IndexFinding finding, TrackedElement element) {
			return Optional.of(FindingDeltaUtils.getNormalizedFindingMessage(finding));
		}
	},

	/** The content of the units covered by the finding. */
	CONTENT('c') {
		@Override
		public Optional<String> calculateCriterion(IndexFinding finding, TrackedElement element) {
			List<TrackedUnit> units = element.getUnits();
			// A finding without a text region uses the whole element content as its criterion.
			if (!(finding.getLocation() instanceof TextRegionLocation)) {
				return Optional.of(joinUnits(units));
			}

			TextRegionLocation location = (TextRegionLocation) finding.getLocation();
			// The end index may equal units.size() when the end offset lies past the last unit, so
			// it is stepped back before use.
			int startIndex = element.getUnitIndexForOffset(location.getRawStartOffset());
			int endIndex = element.getUnitIndexForOffset(location.getRawEndOffset());

			// An empty or out-of-range unit span gives no criterion instead of an empty string.
			if (endIndex < startIndex || startIndex >= units.size()) {
				return Optional.empty();
			}

			// If the end offset falls before the start of the unit it maps to, that unit is not
			// covered, so the end moves back by one.
			if (endIndex == units.size() || location.getRawEndOffset() < units.get(endIndex).getStartOffset()) {
				endIndex--;
			}

			return Optional.of(joinUnits(units, startIndex, endIndex + 1));
		}
	},

	/** The finding's surrounding context. */
	NARROW_CONTEXT('n') {
		@Override
		public Optional<String> calculateCriterion(IndexFinding finding, TrackedElement element) {
			return calculateContextCriterion(finding, element, 5);
		}
	},

	/** The finding's wider surrounding context. */
	WIDE_CONTEXT('w') {
		@Override
		public Optional<String> calculateCriterion(IndexFinding finding, TrackedElement element) {
			return calculateContextCriterion(finding, element, 50);
		}
	},

	/** The name of the file where the finding occurred. */
	FILE_NAME('f') {
		@Override
		public Optional<String> calculateCriterion(IndexFinding finding, TrackedElement element) {
			return Optional.of(element.getUniformPath());
		}
	};

	private final byte[] keyPrefix;

	EFindingIdentificationCriterion(char keyPrefix) {
		// Only the low byte of the character is kept, so prefix characters must stay distinct
		// within that byte.
		this.keyPrefix = new byte[] { (byte) keyPrefix };
	}

	public abstract Optional<String> calculateCriterion(IndexFinding finding, TrackedElement element);

	/**
	 * The criterion joins up to tokenCount units before the start and after the end, separated by
	 * "--". Near the file edges a side may be shorter or empty.
	 */
	private static Optional<String> calculateContextCriterion(
			IndexFinding finding, TrackedElement element, int tokenCount) {
		if (!(finding.getLocation() instanceof TextRegionLocation)) {
			return Optional.empty();
		}

		List<TrackedUnit> units = element.getUnits();
		TextRegionLocation location = (TextRegionLocation) finding.getLocation();
		int startIndex = element.getUnitIndexForOffset(location.getRawStartOffset());
		int endIndex = element.getUnitIndexForOffset(location.getRawEndOffset());

		if (endIndex < startIndex || startIndex >= units.size()) {
			return Optional.empty();
		}

		if (endIndex == units.size() || location.getRawEndOffset() < units.get(endIndex).getStartOffset()) {
			endIndex--;
		}

		return Optional.of(joinUnits(units, startIndex - tokenCount, startIndex)
				+ "--" + joinUnits(units, endIndex + 1, endIndex + 1 + tokenCount));
	}

	private static String joinUnits(List<TrackedUnit> units, int inclusiveStart, int exclusiveEnd) {
		// Ranges are clamped to the list bounds, so negative starts or ends past the list are
		// allowed. An empty range gives "".
		inclusiveStart = Math.max(0, inclusiveStart);
		exclusiveEnd = Math.min(exclusiveEnd, units.size());
		if (inclusiveStart >= exclusiveEnd) {
			return "";
		}
		return joinUnits(units.subList(inclusiveStart, exclusiveEnd));
	}

	private static String joinUnits(List<TrackedUnit> units) {
		// Units are joined with no separator, so different unit splits of the same text give the
		// same key.
		return units.stream().map(TrackedUnit::getContent).collect(Collectors.joining());
	}

	/**
	 * Gets a byte array of which the first byte should be used to distinguish this criterion in keys.
	 */
	public byte[] getKeyPrefix() {
		return keyPrefix;
	}

}

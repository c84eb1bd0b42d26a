package com.melnevo.index.code_change;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/** Code Change Utils. */
public class CodeChangeUtils {

	/**
	 * Filters and converts the given {@link ChangeRegions} to a list of
	 * {@link ChangeRegion}s:
	 * <ul>
	 * <li>changes older or equal to baseline are removed</li>
	 * <li>changes are converted into line-based regions</li>
	 * </ul>
	 */
	public static List<ChangeRegion> filterAndConvertToLineRegions(ChangeRegions changes, String text,
			long baselineTimestamp) {
		// Build the converter once per file; it is reused for every region below.
		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(text);

		List<ChangeRegion> result = new ArrayList<>();
		for (ChangeRegion change : changes.getRegions()) {
			// If a baseline was given, filter out all changes not newer than the baseline timestamp
			boolean shouldFilterChange = baselineTimestamp != -1 && baselineTimestamp >= change.getLastChangeTimestamp();
			if (!shouldFilterChange) {
				result.add(convertToLineRegion(change, lineOffsetConverter));
			}
		}
		return result;
	}

	/** Converts an offset based {@link ChangeRegion} to a line based one. */
	private static ChangeRegion convertToLineRegion(ChangeRegion changeRegion, LineOffsetConverter lineOffsetConverter) {
		// Both ends are converted, so a region spanning lines 3 to 5 stays 3 to 5. The result
		// reuses ChangeRegion with line numbers in place of offsets.
		int startLine = lineOffsetConverter.getLine(changeRegion.getStart());
		int endLine = lineOffsetConverter.getLine(changeRegion.getEnd());
		return new ChangeRegion(startLine, endLine, changeRegion.getLastChangeTimestamp());
	}

	/**
	 * This method will return the shallow entities of the given element,
	 * depending on the language of the element. For some languages we can't
	 * simply use all elements but need to filter preprocessor tokens.
	 */
	public static List<ShallowEntity> getRawOrShallowEntities(TokenElementInfo element) {
		// ABAP is the only language that gets entities with preprocessor tokens removed.
		if (element.getLanguage() == ELanguage.ABAP) {
			return element.getShallowEntitiesWithoutPreprocessorTokens();
		}
		return element.getRawShallowEntities();
	}
}
